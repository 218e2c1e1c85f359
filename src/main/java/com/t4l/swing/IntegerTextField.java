/*
 * Keeps an int value clamped to [min, max] behind a text field, with DataTextField supplying the
 * hooks for key handling and committing. Typing inserts only digits, the arrow keys step by the
 * step size, and commitData turns the text back into a clamped value.
 */
package com.t4l.swing;

import java.awt.event.KeyEvent;

/**
    this component handles the logic for inserting an integer into a text field
*/
public class IntegerTextField extends DataTextField {
	int min = 0, max = 0;
	int increment = 10;
	private static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
	private static final int offset = usingMac?1:0;
	
	public IntegerTextField(int min, int max) {
		// The width is the longer of min and max as text, plus one column on Mac. For example, -5
		// and 100 give 3 columns, or 4 on Mac.
		this(Math.max(String.valueOf(min).length(), String.valueOf(max).length())+offset, min, max);
	}
	
	public IntegerTextField(int columns, int min, int max) {
		super(columns);
		// Swapped bounds are reordered, so (10, 0) behaves as (0, 10).
		this.min = Math.min(min, max);
		this.max = Math.max(min, max);
		// The text is set directly as well, so the field shows min from the start.
		// setInt then stores min as the value.
		setText(String.valueOf(min));
		setInt(min);
		setHorizontalAlignment(RIGHT);
	}
	
	public void setStepSize(int step) {
		if (step < 0) {
			step *= -1;
		}
		increment = step;
	}
	
	private int makeValid() {
		final String s = getText();
		// Empty or unparsable text falls back to min, and parsed numbers are clamped.
		if (s == null || s.length() == 0) {
			return min;
		}
		try {
			int v = Integer.parseInt(s);
			return makeValid(v);
		}
		catch (NumberFormatException e) {
			return min;
		}
	}
	
	private int value;
	
	public int getInt() {
		return value;
	}
	
	private void setInt(int v, boolean replaceText) {
		v = makeValid(v);
		// Changes only when the clamped value differs or the shown text must be rewritten to match
		// it.
		if (value != v || (replaceText && !String.valueOf(v).equals(getText()))) {
			if (replaceText) {
				setText(String.valueOf(v));
			}
			value = v;
		}
	}

	public void setInt(int v) {
		setInt(v, true);
	}
	
	/**
	 * Keeps digits only, dropping any sign, and stops at the first '.': "1a2.9" gives 12. No
	 * digits or an overflowing number give 0.
	 */
	private int makeValid(String s) {
		StringBuffer sb = new StringBuffer();
		for (int a=0; a<s.length(); a++) {
			char c = s.charAt(a);
			if (Character.isDigit(c)) {
				sb.append(c);
			}
			else if (c=='.'){
				if (sb.length() == 0) {
					return 0;
				}
				try {
					return Integer.parseInt(sb.toString());
				}
				catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		if (sb.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(sb.toString());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private int makeValid(int v) {
		if (v < min) {
			v = min;
		}
		else if (v > max) {
			v = max;
		}
		return v;
	}
	
	protected void commitData(boolean shouldReplaceText) {
		setInt(makeValid(), shouldReplaceText);
	}
	
	public Object getData() {
		return new Integer(getInt());
	}
	
	private void increment(int amount) {
		// Only the lower bound is applied here.
		int result = getInt()+amount;
		result = Math.max(min, result);
		setText(String.valueOf(result));
	}
	
	protected void downArrow(KeyEvent e) {
		increment(-increment);
		e.consume();
		commit(true);
	}
	
	protected void upArrow(KeyEvent e) {
		increment(increment);
		e.consume();
		commit(true);
	}
	
	protected void keyTyped(KeyEvent e) {
		final String ts = getText();
		// The selection ends are ordered so that a backward selection is replaced the same way.
		final int cp1 = Math.min(getSelectionStart(), getSelectionEnd());
		final int cp2 = Math.max(getSelectionStart(), getSelectionEnd());
		if (Character.isDigit(e.getKeyChar())) {
			final String head = ts.substring(0, cp1);
			final String tail = ts.substring(cp2);
			final String ns = String.valueOf(makeValid(head + e.getKeyChar() + tail));
			setText(ns);
			// The caret moves by the change in text length. With "0" and the caret at 1, typing 5
			// gives "05", which parses to "5", so the caret lands at 1+1-1 = 1.
			setSelectionStart(cp2+ns.length()-ts.length());
			setSelectionEnd(cp2+ns.length()-ts.length());
		}
		e.consume();
	}
}
