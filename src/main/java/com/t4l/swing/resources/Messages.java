/*
 * Looks up display strings by key from the messages bundle, returning the key wrapped in
 * exclamation marks when no value exists.
 */
package com.t4l.swing.resources;

import com.t4l.util.Strings;

public class Messages {
    private static final String BUNDLE_NAME = "com.t4l.swing.resources.messages";

    private static Strings strings = new Strings(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        String value = strings.get(key);
        if (value == null) {
            return '!' + key + '!';
        }
        return value;
    }
}
