/*
 * Looks up display text by key through one shared Strings instance for a single bundle, and
 * substitutes a marked key when the lookup returns null.
 */
package com.t4l.doc.resources;

import com.t4l.util.Strings;

public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.doc.resources.messages";

	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		String r = strings.get(key);
		if (r == null) {
		    // A null result for key "Foo" becomes "!Foo!", so untranslated entries stay visible
		    // instead of blank.
		    r = '!' + key + '!';
		}
		return r;
	}
}
