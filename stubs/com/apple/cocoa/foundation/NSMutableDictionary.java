/*
 * Stand-in for Cocoa-Java's com.apple.cocoa.foundation.NSMutableDictionary: a map
 * of keys to objects.
 */
package com.apple.cocoa.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSMutableDictionary {
	private final Map map = new LinkedHashMap();

	public void setObjectForKey(Object object, Object key) {
		map.put(key, object);
	}

	public int count() {
		return map.size();
	}

	public String toString() {
		return map.toString();
	}
}
