/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.foundation.NSAppleScript: an
 * AppleScript. There is no script engine here: compiling and running fail,
 * putting the reason into the error dictionary as AppleScript does.
 */
package com.apple.cocoa.foundation;

public class NSAppleScript {
	/** The error dictionary key of the error message. */
	public static final String AppleScriptErrorMessage = "NSAppleScriptErrorMessage";

	public NSAppleScript(String source) {
	}

	public boolean compile(NSMutableDictionary errorInfo) {
		fail(errorInfo);
		return false;
	}

	/** Returns null, the result of a script that did not run. */
	public NSAppleEventDescriptor execute(NSMutableDictionary errorInfo) {
		fail(errorInfo);
		return null;
	}

	private static void fail(NSMutableDictionary errorInfo) {
		if (errorInfo != null) errorInfo.setObjectForKey("No AppleScript engine is available", AppleScriptErrorMessage);
	}
}
