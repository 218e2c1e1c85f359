package com.t4l.print.resources;

import com.t4l.util.Strings;

/**
 * A single place to get localized messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "com.t4l.print.resources.messages"; //$NON-NLS-1$
	private static Strings strings = new Strings(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Get the localized version of key.
	 * @return the localized String
	 */
	public static String getString(String key) {
		// Missing keys come back wrapped in exclamation marks, e.g. "!title!", instead of null.
		String r = strings.get(key);
		if (r == null) {
			return new StringBuffer().append('!').append(key).append('!').toString();
		}
		else {
			return r;
		}
	}
}
