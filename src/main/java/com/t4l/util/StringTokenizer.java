/*
 * Splits a command line into tokens on spaces, tabs and newlines. Text between double quotes
 * becomes one token with its spaces kept. The constructor tokenizes everything up front, and
 * `nextToken` then hands the tokens out in order through a private cursor. `parseArguments`
 * separately groups "-name value..." arguments into `Properties`.
 */
package com.t4l.util;

import java.util.Properties;
import java.util.Vector;

/** Tokenizes a command line on whitespace, keeping quoted text together.
 *  Does not use regular expressions. 
 */

public class StringTokenizer {
    
    Vector vector = new Vector();
    public StringTokenizer(String input) {
        // The appended newline acts as a final delimiter, so the last unquoted token is flushed
        // inside the loop.
        input = new StringBuffer().append(input).append('\n').toString();//this way, I can take care of the last element without idiosyncratic code
        Vector vector = new Vector();
        StringBuffer token = new StringBuffer();
        boolean quotes = false; //true while inside quotes
        for(int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Character 34 is the double quote. Each quote toggles quoted mode and flushes the
            // current token even when it is empty. For example, `a "b c" d` first yields a, "", "b
            // c", d, and the empty entry is dropped below.
            if(c == 34) {
                quotes = !quotes;
                vector.add(new String(token));
                token = new StringBuffer();
            } else if(quotes) token.append(c);
            else {
                switch(c) {
                    case 32:
                    case '\t':
                    case '\n':
                        if(token.length() > 0) {
                            vector.add(new String(token));
                            token = new StringBuffer();
                        }
                        break;
                    default: token.append(c);
                }
            }
        }
        //now, we must remove all of the empty elements, which the quote handling can produce
        for(int i = 0; i < vector.size(); i++) {
            String s = vector.elementAt(i).toString();
            // Only non-empty tokens reach the field that `countTokens` and `nextToken` read.
            if(s.length() > 0) this.vector.add(s);
        }
       
    }
    
    public int countTokens() {
        return vector.size();
    }
    
    public boolean hasMoreTokens() {
        if(vector.size()        > counter) return true;
        return false;
    }
    
    private int counter = 0;
    /**
     * Returns null once every token has been handed out, because the out-of-range lookup is
     * caught.
     */
    public String nextToken() {
        try {
            String s = vector.elementAt(counter).toString();
            counter++;
            return s;
        } catch(Exception e) {return null;}
    }
   
    /**
     * Words that follow a "-name" argument are joined with spaces under that name. Words before
     * the first option go under "unlabeled". For example, {"in.txt", "-size", "10", "-3"} gives
     * unlabeled="in.txt" and size="10 -3".
     */
    public static Properties parseArguments(String[] args) {
        StringBuffer name = new StringBuffer("unlabeled");
        StringBuffer data = new StringBuffer();
        Properties props = new Properties();
        for(int index = 0; index < args.length; index++) {
            if(args[index].length() > 0 && args[index].charAt(0) == '-') {
                int i = 1;
                // Both parses default to 1, so an option such as "-v" that is not a number never
                // counts as negative.
                try {i = Integer.parseInt(args[index]);} catch(NumberFormatException ne) {
               
                }
                double d = 1;
                try {d = Double.parseDouble(args[index]);}catch(NumberFormatException ne) {
                }
               
                // negative numbers are data, not option names
                if((i < 0 || d < 0) && name.length() > 0){
                    if(data.length() > 0) data.append(' ');
                    data.append(args[index]);
                }
                else {
                    // The previous name is stored before a new one starts, so an option repeated
                    // later overwrites the earlier value.
                    if(name.length() > 0) props.setProperty(name.toString(), data.toString());
                    name = new StringBuffer(args[index].substring(1));
                    data = new StringBuffer();
                }
            } else {
                if(data.length() > 0) data.append(' ');
                data.append(args[index]);
            }
        }
        // The last name is always stored, so a trailing "-x" with no value gives x="".
        props.setProperty(name.toString(), data.toString());
        return props;
    }
    
     
}
