/*
 * Tests whether a needle occurs in a haystack, either as a plain substring or as a regular
 * expression. The haystack can be split into tokens first, and case can be ignored by lowercasing
 * both strings. The regex mode is one static switch, so it applies to every caller at once.
 * Compiled patterns are cached by needle text.
 */
package com.t4l.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringSearch {
    /**
     * Holds the most recently compiled pattern; it matches `currentNeedle`.
     */
    static Pattern pattern = null;
    static String currentNeedle = "";

    private static boolean USE_REGEX = false;

    public static void setUseRegex(boolean useRegex) {
        USE_REGEX = useRegex;
    }

    public static boolean search(String needle, String haystack, String seperator) {
        return search(needle, haystack, seperator, false);
    }
    
    /**
     * Returns true at the first token that contains the needle. An empty haystack, or one made
     * only of separators, yields no tokens and returns false.
     */
    public static boolean search(String needle, String haystack, String seperator, boolean ignoreCase) {
        java.util.StringTokenizer st = new java.util.StringTokenizer(haystack, seperator);
        boolean res;
        while(st.hasMoreTokens()) if((res=search(needle, st.nextToken(), ignoreCase))) return true;
        return false;
    }
    public static boolean search(String needle, String haystack, boolean ignoreCase) {
      if(ignoreCase) {needle=needle.toLowerCase(); haystack = haystack.toLowerCase();}
      return search(needle, haystack);
    }
    public static boolean search(String needle, String haystack) {
        if(USE_REGEX) {
            // The compiled pattern is cached in static state, shared by all callers and not
            // synchronized; the cache is keyed on the same needle that it is compiled from.
            if(!needle.equals(currentNeedle)) {currentNeedle = needle; pattern = Pattern.compile(needle);}
            Matcher matcher = pattern.matcher(haystack);
            // Uses `find`, so the pattern may match anywhere in the haystack rather than having to
            // match the whole string.
            return matcher.find();
        }
        // An empty needle is found at index 0 of any haystack, so it always matches.
        if(haystack.indexOf(needle) == -1) return false;
        return true;
    }
}
