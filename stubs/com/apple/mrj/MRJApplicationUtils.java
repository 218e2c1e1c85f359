/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJApplicationUtils. That runtime is only on Mac OS:
 * elsewhere registering a handler fails, as loading the real class would, so the program falls back to its own
 * About, Preferences and Exit menu items. On a Mac the handlers are accepted; nothing here calls them.
 */
package com.apple.mrj;

public class MRJApplicationUtils {
	private MRJApplicationUtils() {
	}

	private static void requireMac() {
		if (System.getProperty("os.name").toLowerCase().indexOf("mac") == -1)
			throw new UnsupportedOperationException("Mac OS Runtime for Java is only on Mac OS");
	}

	public static void registerAboutHandler(MRJAboutHandler handler) {
		requireMac();
	}

	public static void registerPrefsHandler(MRJPrefsHandler handler) {
		requireMac();
	}

	public static void registerQuitHandler(MRJQuitHandler handler) {
		requireMac();
	}

	public static void registerOpenDocumentHandler(MRJOpenDocumentHandler handler) {
		requireMac();
	}
}
