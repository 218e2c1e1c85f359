package com.t4l.frames.preferences.resources;

import com.t4l.util.Strings;

/**
 * Static access to the preferences resource bundle. The private constructor keeps it from being
 * instantiated.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.frames.preferences.resources.messages"; //$NON-NLS-1$

	private Messages() {
	}
	static private Strings strings = new Strings(BUNDLE_NAME);

	/** Returns the localized string for the key, or the key wrapped in '!' if it is missing. */
	public static String getString(final String key) {
		String r = strings.get(key);
		return r == null ? '!' + key + '!' : r;
	}
}
