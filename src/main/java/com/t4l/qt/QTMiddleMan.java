package com.t4l.qt;

import ca.beq.util.win32.registry.RootKey;

import com.t4l.util.win32.registry.Registry;

import java.lang.reflect.Method;

/**
 * QTMiddleMan contains the methods necessary for loading the QuickTime for Java
 * classes without a reference to them in the static context.  The classes are
 * loaded dynamically through reflection.
 */
public class QTMiddleMan
{
	// The class reference (quicktime.QTSession).
	private static Class sessionClass = null;

	// True if QuickTime for Java is installed.
	private static boolean installed = false;

	// True if QuickTime for Java is working.
	private static boolean working = false;

	// The QuickTime version, or -1 if it could not be determined.
	private static float version = -1.0f;

	/**
	 * Statically search for QTJ.
	 */
	static
	{
        // Runs once, when the class is loaded, so the flags are fixed for the life of the class.
        evaluate();
	}


    private static void evaluate() {
        installed = false;
        working = false;
        boolean test = true;

        // Access the registry on a Windows system to determine if the user has elected to skip
        // Quicktime initialization.  If the key is not found, assume that the user wants to run
        // Quicktime.
        if(System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1) {
            try {
                // Only the exact value "1" skips the QuickTime probe; a missing key or any read
                // error leaves the probe enabled.
                String ignoreValue = Registry.get(RootKey.HKEY_LOCAL_MACHINE, Registry.PATH_T4L, "IGNOREQTJAVA");
                if(ignoreValue != null && ignoreValue.equals("1")) {
                    test = false;
                    System.out.println("QTMiddleMan Reports: Found registry key to ignore Quicktime initialization.");
                }
            }
            catch(Throwable th) {/* ignore registry read exceptions */}
        }

        if(test) {
            try {
                System.out.println("QTMiddleMan Reports: Opening Quicktime session.");
                // A successful lookup means the classes are present, even if opening a session
                // fails afterwards.
                sessionClass = Class.forName("quicktime.QTSession");
                installed = true;
                try {
                    Method m;
                    // Opening and closing a session proves QuickTime actually works, not just that
                    // its classes load; any failure leaves working false.
                    m = sessionClass.getMethod("open", null);
                    m.invoke(null, null);
                    m = sessionClass.getMethod("close", null);
                    m.invoke(null, null);
                    m = sessionClass.getMethod("getQTVersion", null);
                    Integer qtVersion = (Integer) m.invoke(null, null);
                    // The top byte holds the major version, so 0x07000000 gives 7.0.
                    version = qtVersion.floatValue() / (256.0f * 256.0f * 256.0f);
                    working = true;
                }
                catch(Throwable e) {
                    working = false;
                }
            }
            catch(Throwable e) {
                installed = false;
            }
            System.out.println("QTMiddleMan Reports: installed=" + installed + ", working=" + working + ", internal version #=" + version);
        }
    }

    /**
     * Returns true if QuickTime for Java is installed.
     */
    public static boolean isQTJavaInstalled() { return installed; }


    /**
     * Returns true if QuickTime for Java is working.
     */
    public static boolean isQTJavaWorking() { return working; }


    /**
     * Returns a float representing the QuickTime version, or -1 if unknown.
     */
    public static float getQTVersion() { return version; }
}
