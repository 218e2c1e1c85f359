/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJAboutHandler: told when
 * the About menu item is chosen.
 */
package com.apple.mrj;

public interface MRJAboutHandler {
	void handleAbout();
}
