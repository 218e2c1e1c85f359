/*
 * Loads the native FullScreenHelper library at class load and forwards start and end full-screen
 * calls to native code, but only when the mrj.version property parses to 4.0 or more.
 */
package com.apple.dts;

public class FullScreenHelper
{ 
	static {
		try {
	    	System.loadLibrary("FullScreenHelper");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	static boolean isMacOSX = false;
	static {
		try {
			// A missing property defaults to 0.0, and an unparsable one is caught, so in both
			// cases the native calls are skipped.
			isMacOSX = (new Float(System.getProperty("mrj.version", "0.0"))).floatValue() >= 4.0;
		} catch (Exception e) {
			isMacOSX = false;
		}
	}

    public static void startFullScreen() 
    {
    	if (isMacOSX)
    		_startFullScreen();
    }

    public static void endFullScreen() 
    {
    	if (isMacOSX)
    		_endFullScreen();
    }

    private static native void _startFullScreen();
    private static native void _endFullScreen();

}
