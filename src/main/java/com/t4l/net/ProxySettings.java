package com.t4l.net;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SaveablePanel;

/**
 * Allows you to set the proxy server and user information
 * for future HTTP connections.
 */

public class ProxySettings
{

    protected static SaveablePanel panel = null;


    /**
     * Sets the proxy server host.  If the host name is
     * null, then the proxy server is shut off.  If the port
     * number is negative, the default value is used.
     */
    public static void setHttpProxy(String proxyName, int port)
    {
	// This local is not used; the loop below writes to both managers.
	PreferenceManager nonroaming = PreferenceManager.nonroaming;
    
	if (!PreferenceManager.isInitialized())
	    throw new RuntimeException("The proxy settings can not be " +
				       "assigned until the "+
				       "PreferenceManager.general is initialized.");

	// Each value is written to both the nonroaming and the roaming store so they stay in step.
	PreferenceManager pf[] = {PreferenceManager.nonroaming,
				  PreferenceManager.roaming};

	for (int i=0; i<pf.length; i++) {
	    PreferenceManager p = pf[i];

	    // A null host turns off the HTTP and FTP proxies and removes every host and port key.
	    if (proxyName == null) {
		p.setBoolean("System.proxySet", false);
		p.setBoolean("System.ftpProxySet", false);
		p.remove("System.proxyHost");
		p.remove("System.http.proxyHost");
		p.remove("System.ftpProxyHost");
		p.remove("System.proxyPort");
		p.remove("System.http.proxyPort");
		p.remove("System.ftpProxyPort");
	    } else {
		p.setBoolean("System.proxySet", true);
		p.setBoolean("System.ftpProxySet", true);
		p.setString("System.proxyHost", proxyName);
		p.setString("System.http.proxyHost", proxyName);
		p.setString("System.ftpProxyHost", proxyName);
		// A negative port removes the port keys rather than storing the negative value.
		if (port < 0) {
		    p.remove("System.proxyPort");
		    p.remove("System.http.proxyPort");
		    p.remove("System.ftpProxyPort");
		} else {
		    p.setInt("System.proxyPort", port);
		    p.setInt("System.http.proxyPort", port);
		    p.setInt("System.ftpProxyPort", port);
		}
	    }
	}
    }

    /**
     * Retrieves the proxy host name, and proxy port number.
     */

    public static String[] getHttpProxy()
    {
	boolean b = PreferenceManager.nonroaming.
	                 getBoolean("System.proxySet", false);
	// Only the nonroaming flag decides whether a proxy is set; the roaming flag is not read.
	if (!b) return null;

	String[] array = new String[2];

	// Roaming values win, and nonroaming values are used only when the roaming one is empty (host)
	// or negative (port).
	String p = PreferenceManager.roaming.
                       getString("System.http.proxyHost", "");
	if (p.equals(""))
	    p = PreferenceManager.nonroaming.
		    getString("System.http.proxyHost", "");
	array[0] = p;

	int i = PreferenceManager.roaming.getInt("System.http.proxyPort", -1);
	if (i < 0)
	    i = PreferenceManager.nonroaming.
		    getInt("System.http.proxyPort", -1);
	if (i < 0)
	    array[1] = null;
	else
	    array[1] = Integer.toString(i);

	return array;
    }

    /**
     * Gets the user information associated with the proxy, if any exists.
     * The first element returned is the username, and the second is
     * the password.
     */
    public static String[] getUserInfo()
    {
	String name = PreferenceManager.roaming.
                           getString("System.http.proxyUser", "");
	if (name.length() == 0)
	    name = PreferenceManager.nonroaming.
		       getString("System.http.proxyUser", "");
	// A missing or empty user name means no user info, even when a password is stored.
	if (name.length() == 0) return null;

	String[] array = new String[2];

	array[0] = name;
	array[1] = PreferenceManager.roaming.
	               getString("System.http.proxyPassword", "");
	// The password may still be an empty string when neither store holds one.
	if (array[1].equals(""))
	    array[1] = PreferenceManager.nonroaming.
		           getString("System.http.proxyPassword", "");

	return array;
    }

    /**
     * Sets the user information associated with the proxy, if any exists.
     * The first argument is the username, and the second is the password.
     */

    public static void setUserInfo(String name, String password)
    {
	PreferenceManager pf[] = {PreferenceManager.nonroaming,
				  PreferenceManager.roaming};

	for (int i=0; i<pf.length; i++) {
	    PreferenceManager p = pf[i];

	    // A null name removes both user and password; the password is not checked here.
	    if (name == null) {
		p.remove("System.http.proxyUser");
		p.remove("System.http.proxyPassword");
	    } else {
		p.setString("System.http.proxyUser", name);
		p.setString("System.http.proxyPassword", password);
	    }
	}
    }

    public static SaveablePanel getSaveablePanel()
    {
	// The panel is created lazily once and shared by all later callers.
	if (panel == null)
	    panel = new HttpProxyPanel();
       
	return panel;
    }
	
}
