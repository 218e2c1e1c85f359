/*
 * Looks up text in the preferences bundle; a null lookup returns the key between exclamation
 * marks, e.g. "!Title!".
 */
package com.t4l.prefs.resources;

import com.t4l.util.Strings;

public class Messages {
    private static final String BUNDLE_NAME = "com.t4l.prefs.resources.messages";
    private static Strings strings = new Strings(BUNDLE_NAME);

    private Messages() {}

    public static String getString(String key) {
        String value = strings.get(key);
        if (value==null) {
            return '!'+key+'!';
        }
        return value;
    }
        
}
