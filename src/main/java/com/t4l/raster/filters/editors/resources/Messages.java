/*
 * Looks up a localized string for a key through one shared Strings instance bound to a single
 * bundle, and returns the key wrapped in exclamation marks when no entry exists.
 */
package com.t4l.raster.filters.editors.resources;

import com.t4l.util.Strings;

public class Messages {

	private static final String BUNDLE_NAME = "com.t4l.raster.filters.editors.resources.messages"; //$NON-NLS-1$

	private static Strings strings = new Strings(BUNDLE_NAME);
	private Messages() {
	}

	public static String getString(String key) {
		String r = strings.get(key);
			if (r == null) {
				// A missing key comes back as, for example, "!title!" instead of null, so callers
				// can always display the result.
				return '!' + key + '!';
			} else {
				return r;
			}
	}
}
