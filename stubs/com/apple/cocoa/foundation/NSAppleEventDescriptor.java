/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.foundation.NSAppleEventDescriptor:
 * the result of running a script.
 */
package com.apple.cocoa.foundation;

public class NSAppleEventDescriptor {
	private final String value;

	public NSAppleEventDescriptor(String value) {
		this.value = value;
	}

	public String toString() {
		return "NSAppleEventDescriptor: " + value;
	}
}
