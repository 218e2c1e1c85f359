package com.t4l.twist;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * Resource bundle for the window. Program strings are stored here to allow for
 * localization.
 * </p>
 *
 */
public class strings {
	private static final String BUNDLE_NAME = "com.t4l.twist.resources.Window"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private strings() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as the key between exclamation marks, so untranslated text
			// shows in the UI instead of throwing.
			return '!' + key + '!';
		}
	}
}
