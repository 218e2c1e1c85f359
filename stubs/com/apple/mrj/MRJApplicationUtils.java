/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJApplicationUtils: keeps
 * the handlers the program registers. Off the old Mac OS nothing calls them.
 */
package com.apple.mrj;

public class MRJApplicationUtils {
	private static MRJAboutHandler aboutHandler;
	private static MRJPrefsHandler prefsHandler;
	private static MRJQuitHandler quitHandler;
	private static MRJOpenDocumentHandler openDocumentHandler;

	private MRJApplicationUtils() {
	}

	public static void registerAboutHandler(MRJAboutHandler handler) {
		aboutHandler = handler;
	}

	public static void registerPrefsHandler(MRJPrefsHandler handler) {
		prefsHandler = handler;
	}

	public static void registerQuitHandler(MRJQuitHandler handler) {
		quitHandler = handler;
	}

	public static void registerOpenDocumentHandler(MRJOpenDocumentHandler handler) {
		openDocumentHandler = handler;
	}

	public static MRJAboutHandler getAboutHandler() {
		return aboutHandler;
	}

	public static MRJPrefsHandler getPrefsHandler() {
		return prefsHandler;
	}

	public static MRJQuitHandler getQuitHandler() {
		return quitHandler;
	}

	public static MRJOpenDocumentHandler getOpenDocumentHandler() {
		return openDocumentHandler;
	}
}
