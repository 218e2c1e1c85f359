/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJQuitHandler: told when
 * Quit is chosen.
 */
package com.apple.mrj;

public interface MRJQuitHandler {
	void handleQuit();
}
