/*
 * Looks up localized text in the messages bundle through one shared Strings instance, returning
 * the key wrapped in exclamation marks when no entry exists.
 */
package com.t4l.util.resources;

import com.t4l.util.Strings;

public class Messages {
     private static final String BUNDLE_NAME = "com.t4l.util.resources.messages"; 
     private static Strings strings = new Strings( BUNDLE_NAME );
     
     private Messages(){
     }
     public static String getString(String key){
	String r = strings.get(key);
	if (r == null)
	    return '!'+key+'!';
	else
	    return r;
     }
}
