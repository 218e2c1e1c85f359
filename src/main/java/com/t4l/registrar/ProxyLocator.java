/*
 * Finds the system HTTP proxy as host:port text. It returns null when no proxy is enabled or the
 * platform is neither Mac nor Windows. On Mac it reads the system preferences plist through
 * PListReader; on Windows it queries the registry through RegQuery.
 */
package com.t4l.registrar;

import java.io.File;

public class ProxyLocator {
    
    String javaVers = System.getProperty("java.version");
    
    /**
     * The platform flags are computed once, when the class loads.
     */
    static boolean usingMac = System.getProperties().getProperty("mrj.version") != null;
    static boolean usingWindows = System.getProperties().getProperty("os.name").indexOf("Windows") != -1;
    
    private ProxyLocator() {}
    
    public static String getProxy() {
        if (usingMac) {
            File p = new File("/Volumes/Macintosh HD/Library/Preferences/SystemConfiguration/preferences.plist");
            PListReader pr = new PListReader(p);
            String HTTPEnable = pr.getValue("Proxies:HTTPEnable", "integer");
            if ("1".equals(HTTPEnable)) {
                // These lookups search the whole file rather than just the Proxies section.
                String HTTPProxy = pr.getValue("HTTPProxy", "string");
                String HTTPPort = pr.getValue("HTTPPort", "integer");
                return HTTPProxy+":"+HTTPPort;
            }
        } else if (usingWindows) {
            RegQuery rq = new RegQuery();
            String PROXYENABLE = rq.getDValue(rq.PROXYENABLE);
            // Only the trailing digit of the printed DWORD text is checked.
            if (PROXYENABLE != null && PROXYENABLE.endsWith("1")) {
                String PROXYSERVER = rq.getValue(rq.PROXYSERVER);
                return PROXYSERVER;
            }
        }
        return null;
    }
}
