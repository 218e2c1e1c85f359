package com.obberex.qt;

import com.t4l.io.ClassPathHacker;

import java.lang.reflect.Method;

/**
 * <P>Handles the chores of offloading work onto QT only if it is installed properly.  Classes that need
 * to work with QT should link to this class.
 */
public class QTMiddleMan {
    /**
     * Loaded by reflection so this class links even when QTJava is absent.
     */
    private static Class sessionClass = null;
    private static boolean installed = false;
    private static boolean working = false;
    private static float version = -1;
    static {
	//evaluate the worth of QTJava
	evaluate();

	//load quicktime for java from the local "required" folder, if not working
	if (!installed || !working) {
	    // Fallback paths are joined with a backslash separator, so they match the Windows layout
	    // only.
	    String dir = System.getProperty("user.dir");
	    try {
		ClassPathHacker.addFile(dir+"\\required\\QTJava.zip");
		// Failures are only logged; installed and working remain as the last evaluate call left
		// them.
		System.loadLibrary("QTJava");
		System.loadLibrary("QTJavaNative");
		evaluate();
	    } catch (Throwable e) {
		System.err.println("QTMiddleMan: An error occurred while trying to load QT: "+e.getLocalizedMessage());
	    }
	}
    }

    /**
     * Resets both flags first, so a repeated call reflects only the current attempt.
     */
    private static void evaluate() {
	installed = false;
	working = false;
	try {
	    sessionClass = Class.forName("quicktime.QTSession");
	    installed = true;
	    Method m;
	    try {
		//opening and closing a session checks that the native methods can be invoked
		m = sessionClass.getMethod("open", new Class[0]);
		m.invoke(null, new Object[0]);
		m = sessionClass.getMethod("close", new Class[0]);
		m.invoke(null, new Object[0]);

		m = sessionClass.getMethod("getQTVersion", new Class[0]);
		Integer i = (Integer)m.invoke(null, new Object[0]);
		// Dividing by 0x0100 three times equals dividing by 2^24. Example: 0x07000000 gives 7.0.
		version = i.floatValue() / 0x0100 / 0x0100 / 0x0100;
		working = true;
	    } catch (Throwable t) {
		working = false;
	    }
	} catch (Throwable t) {
	    installed = false;
	}
	System.out.println("QTMiddleMan Reports: installed="+installed+", working="+working+", internal version #="+version);
    }

    /** Returns true if the QTJava classes could be found. */
    public static boolean isQTJavaInstalled() { return installed; }
    /** Returns true if the QTJava files appear to be installed and running (and if the System property
     * "java.library.path" is correctly pointing to the QTJava .dll files).
     */
    public static boolean isQTJavaWorking() { return working; }

    /** Returns the version number reported by QTSession.getQTVersion() divided by 2^24,
     * or -1 if it could not be determined.
     */
    public static float getQTVersion() { return version; }

}
