/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.foundation.NSArray: a fixed list of
 * objects.
 */
package com.apple.cocoa.foundation;

public class NSArray {
	private final Object[] objects;

	public NSArray(Object[] objects) {
		this.objects = (Object[]) objects.clone();
	}

	public int count() {
		return objects.length;
	}

	public Object objectAtIndex(int index) {
		return objects[index];
	}
}
