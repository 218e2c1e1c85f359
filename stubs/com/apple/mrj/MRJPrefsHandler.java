/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJPrefsHandler: told when
 * the Preferences menu item is chosen.
 */
package com.apple.mrj;

public interface MRJPrefsHandler {
	void handlePrefs();
}
