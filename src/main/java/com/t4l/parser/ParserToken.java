/*
 * Holds one classified piece of text with its type code; the one-argument constructor picks
 * INTEGER, NUMBER or ID by trying to parse the text.
 */
package com.t4l.parser;

/*************************************************
 * A classification of some piece of text.
 */

public class ParserToken
{
    public static final int OPERATOR = 0;
    public static final int PUNCTUATION = 1;
    public static final int INTEGER = 2;
    public static final int NUMBER = 3;
    public static final int ID = 4;
    
    final public int type;
    final public String token;
    final public int intValue;
    final public double doubleValue;

    public ParserToken(int type, String token)
    {
	this.type = type;
	this.token = token;
	// -1 means "not numeric" here, so callers should read the type before trusting either value.
	intValue = -1;
	doubleValue = -1;
    }

    public String toString()
    {
	return token;
    }

    public ParserToken(String token)
    {
	this.token = token;

	boolean foundInt = false;
	boolean foundDouble = false;
	int i = 0;
	double d = 0;

	try {
	    i = Integer.parseInt(token);
	    foundInt = true;
	} catch (NumberFormatException e) {
	}

	try {
	    d = Double.parseDouble(token);
	    foundDouble = true;
	} catch (NumberFormatException e) {
	}

	// Integer wins first, so "42" is INTEGER even though it also parses as a double; "4.5" becomes
	// NUMBER and "x" becomes ID.
	if (foundInt) {
	    intValue = i;
	    doubleValue = -1;
	    type = INTEGER;
	} else if (foundDouble) {
	    doubleValue = d;
	    intValue = -1;
	    type = NUMBER;
	} else {
	    doubleValue = -1;
	    intValue = -1;
	    type = ID;
	}
    }
}
