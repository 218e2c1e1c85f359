package com.t4l.io;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Vector;

/**
 *  Compares two strings in the order a user would expect,
 *  so that numbers inside the strings are compared by value.<br><br>
 *  The model breaks a string down into tokens. A string such as
 *  "file01.jpg" becomes ["file", 1.0, ".jpg"]. Comparison is done on
 *  these parts, so "picture2.jpg" comes before "picture10.jpg".
 */
public class NaturalStringComparator implements Comparator {
	int TYPE_WORD = 0, TYPE_NUMBER = 1;
	boolean caseSensitive = true;

	public NaturalStringComparator()
	{
		// Do nothing
	}


	/**
	 *  Constructs a Natural String comparator.
	 *
	 *@param  caseSensitive  indicates if strings are to be compared on
	 *      a case sensitive basis.
	 */
	public NaturalStringComparator(boolean caseSensitive)
	{
		this();
		this.caseSensitive = caseSensitive;
	}


	/**
	 *  A part of a parsed string: either a word or a number.
	 */
	class Token {
		String word;
		/**
		 * Numbers are held exactly, so long digit runs such as timestamps keep every digit.
		 */
		BigDecimal number;
		int type;


		/**
		 *  Constructs a Token with a word element.
		 *
		 *@param  s  the word content of the token
		 */
		public Token(String s)
		{
			word = s;
			type = TYPE_WORD;
		}


		/**
		 *  Constructs a token with a number element.
		 *
		 *@param  f  the number content.
		 */
		public Token(BigDecimal f)
		{
			number = f;
			type = TYPE_NUMBER;
		}


		public String toString() {
			if (type == TYPE_WORD)
				return "Token[word=\"" + word + "\"]";
			return "Token[number=" + number + "]";
		}
	}


	/**
	 *  Compares two strings naturally.
	 *
	 *@param obj1 first string, or Object whose toString() is invoked
	 *@param obj2 second string, or Object whose toString() is invoked
	 *
	 *@return a negative number if the first string comes before the second,
	 *  0 if they are equal, and a positive number if the second comes first.
	 */
	public int compare(Object obj1, Object obj2)
	{
		// When case-insensitive, both strings are lower-cased before parsing, so "File2" and
		// "file2" tie.
		String s1 = obj1.toString();
		String s2 = obj2.toString();
		if (!isCaseSensitive()) {
			s1 = s1.toLowerCase();
			s2 = s2.toLowerCase();
		}
		int l1 = s1.length();
		int l2 = s2.length();
		// An empty string sorts before any non-empty one.
		if (l1 == 0 && l2 == 0) return 0;
		if (l1 == 0) return -1;
		if (l2 == 0) return 1;
		Token[] t1 = parse(s1);
		Token[] t2 = parse(s2);
		int min = t1.length, max = t2.length;
		if (t2.length < min)
		{
			min = t2.length;
			max = t1.length;
		}
		for (int a = 0; a < min; a++)
		{
			// words come before numbers
			if (t1[a].type == TYPE_WORD && t2[a].type == TYPE_NUMBER)
				return -1;
			if (t1[a].type == TYPE_NUMBER && t2[a].type == TYPE_WORD)
				return 1;

			if (t1[a].type == TYPE_WORD)
			{
				// Words use String.compareTo, so with case sensitivity on, "Zebra" sorts before
				// "apple".
				int c = t1[a].word.compareTo(t2[a].word);
				if (c != 0) return c;
			} else
			{
				// Numbers compare by value, so "01" and "1" tie and the next token decides.
				int f = t1[a].number.compareTo(t2[a].number);
				if (f < 0) return -1;
				if (f > 0) return 1;
			}
		}
		// If all shared tokens tie, the string with fewer tokens comes first.
		if (max != min)
		{
			if (t1.length < t2.length) return -1;
			return 1;
		}
		return 0;
	}


	/**
	 *  Converts a token array to a string.
	 *
	 *@param  t  tokens to convert
	 *@return    string representation of the tokens.
	 */
	private String toString(Token[] t)
	{
		if (t.length == 0) return "[ ]";
		if (t.length == 1) return "[ " + t[0] + " ]";
		StringBuffer sb = new StringBuffer("[ ");
		sb.append(t[0].toString());
		for (int a = 1; a < t.length; a++)
		{
			sb.append(", ");
			sb.append(t[a].toString());
		}
		sb.append(" ]");
		return sb.toString();
	}


	/**
	 *  This is a pretty simplistic way to do it, and it correctly compares the kinds of file
	 *  names it is intended to compare. Some modifications may be required for it to
	 *  perform as expected with other strings.
	 *
	 *@param  s  String to parse
	 *@return    token array
	 */
	private Token[] parse(String s)
	{
		// For example, "file01.jpg" becomes "file", 1.0 and ".jpg", and "v1.5" becomes "v" and
		// 1.5. Tokens alternate between word and number runs.
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		boolean lastCharWasNumber = false, lastCharWasLetter = false;
		while (i < s.length())
		{
			char c = s.charAt(i);
			// check for .<digit>
			if (c == '.' && (i + 1) < s.length())
			{
				char c2 = s.charAt(i + 1);
				if (Character.isDigit(c2) && !(lastCharWasNumber && sb.indexOf(".") >= 0))
				{
					// a new token, if there was any letter before
					if (lastCharWasLetter && sb.length() > 0)
					{
						v.add(new Token(sb.toString()));
						sb = new StringBuffer();
					}
					// add to this new token
					sb.append(c);
					sb.append(c2);
					lastCharWasNumber = true;
					lastCharWasLetter = false;
					// Consumes both the dot and the digit.
					i += 2;
				} else
				{
					// a new token, if there was any number before
					if (lastCharWasNumber && sb.length() > 0)
					{
						v.add(new Token(new BigDecimal(sb.toString())));
						sb = new StringBuffer();
					}
					// add to this new token
					sb.append(c);
					lastCharWasNumber = false;
					lastCharWasLetter = true;
					i++;
				}
				continue;
			}

			// check for <digit>
			if (Character.isDigit(c))
			{
				// a new token, if there was any letter before
				if (lastCharWasLetter && sb.length() > 0)
				{
					v.add(new Token(sb.toString()));
					sb = new StringBuffer();
				}
				// add to this new token
				sb.append(c);
				i++;
				lastCharWasLetter = false;
				lastCharWasNumber = true;
			} else
			{ 
				// for anything else
				// a new token, if there was any number before
				if (lastCharWasNumber && sb.length() > 0)
				{
					v.add(new Token(new BigDecimal(sb.toString())));
					sb = new StringBuffer();
				}
				// add to this new token
				sb.append(c);
				i++;
				lastCharWasLetter = true;
				lastCharWasNumber = false;
			}
		}
		// final token
		if (sb.length() > 0)
			if (lastCharWasLetter)
				v.add(new Token(sb.toString()));
			else
				v.add(new Token(new BigDecimal(sb.toString())));
		return (Token[]) v.toArray(new Token[v.size()]);
	}


	/**
	 *  Determines if this comparator is case sensitive
	 *
	 *@return   true if this comparator is case sensitive
	 */
	public boolean isCaseSensitive() {
		return caseSensitive;
	}


	/**
	 *  Indicate whether this comparator is case sensitive
	 *
	 *@param  caseSensitive  true if this comparator is case sensitive
	 */
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
}
