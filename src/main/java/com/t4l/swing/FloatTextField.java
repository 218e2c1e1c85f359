/*
 * Holds a float clamped to [min, max] and shows it in a DataTextField. Committing re-parses the
 * text with makeValid(): stray characters are filtered out, "a/b" fractions are accepted, and the
 * result is clamped and written back. Arrow keys step the value by the step size, ten times as far
 * with Shift, and can snap to multiples of that step. setFloat rewrites the text with optional
 * rounding and an optional NumberFormat, and keeps the selection where it still fits.
 */
package com.t4l.swing;

import com.t4l.awt.MeasuredDimension2D;

import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.JTextField;

/** A numeric text field for floats. This has the ability to handle up- and down-arrows
 *  as well.  
 */
public class FloatTextField extends DataTextField
{				
	NumberFormat formatter;
	/**
	 * -1 means no rounding, so the text is the plain Float string.
	 */
	int maxFractionDigits = -1;
	/**
	 * Re-applies the current value so the text is redrawn with the new number of digits.
	 */
	public void setMaximumFractionDigits (int i) {maxFractionDigits = i; setFloat(getFloat());}
	/**
	 * Both bounds start at 0, so the constructor sets them before any value.
	 */
	float min = 0, max = 0, increment = 10;
	NumberFormat format;
	private float value;
    private boolean constrainingSteps;

	/**
	 * Bounds are ordered first; the value starts at the lower bound.
	 */
	public FloatTextField (int cols, float min, float max)
	{
		super (cols);
		setMinimum (Math.min(min, max));
		setMaximum (Math.max(min, max));
		setText(min + "");
		setFloat(min);
		setHorizontalAlignment (JTextField.RIGHT);
 	
	}
	
	public void setNumberFormat (NumberFormat n)
	{
		formatter = n;
	}
    
	/**
	 * Raises the stored value if it is now below the minimum and fires an action event only then;
	 * the text is not rewritten.
	 */
	public void setMinimum (float minimum)
	{
		min = minimum;
		float oldValue = value;
		value = Math.max (minimum, value);
		if (oldValue != value) fireActionEvent();
	}
	
	public void setMaximum (float maximum)
	{
		max = maximum;
		float oldValue = value;
		value = Math.min (maximum, value);
		if (oldValue != value) fireActionEvent();		
	}
	/**
	 * A negative step is stored as its size, e.g. -0.5 becomes 0.5.
	 */
	public void setStepSize (float k)
	{
		if (k < 0) k *= -1;
		increment = k;
	}
	public float getStepSize () {return increment;}
	
	private float makeValid ()
	{
		String s = getText ();
		// Empty text commits as the minimum.
		if (s == null || s.length () == 0) return min;
		StringBuffer sb = new StringBuffer ();
		for (int i = 0; i < s.length (); i++)
		{
			char c = s.charAt (i);
			// Only digits, '.', '/' and '-' are kept; range clamping still applies afterwards.
			if (Character.isDigit(c) || c == '.' || c == '/' || c == '-') sb.append (c);
		}
		s = sb.toString ();
		try
		{
			// Example: "$1,234.5" is filtered to "1234.5" and parses as 1234.5.
			float v = Float.parseFloat (s);
			return makeValid (v);
		}
		catch (NumberFormatException e)
		{
			// Example: "3/4" fails plain parsing and then gives 3 / 4 = 0.75; a zero denominator
			// such as "3/0" gives the numerator 3.
			if (s.indexOf ("/") != -1)
			{
				String s1 = s.substring (0, s.indexOf ("/"));
				String s2 = s.substring (s.indexOf ("/") + 1);
				try
				{
					float f1 = Float.parseFloat (strip (s1));
                    float f2 = Float.parseFloat (strip (s2));
                    if (f2 != 0) return makeValid (f1/f2);
                    else return makeValid (f1);
				}
				catch (NumberFormatException e1) {}
			}
			// Last fallback: signs and extra points are dropped, e.g. "1.2.3" becomes "1.23"; the
			// caller's setFloat clamps the result.
			return makeValid (strip (s));			
		}	
	}
	/**
	 * Keeps digits and the first '.', then drops a trailing point, e.g. "12." becomes "12"; '-' is
	 * removed.
	 */
	private String strip (String s)
	{
		boolean foundDecimalYet = false;
		StringBuffer sb = new StringBuffer ();		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isDigit(c)) sb.append (c);
			else if (c == '.' && foundDecimalYet == false) {sb.append (c); foundDecimalYet = true;}
		}
		s = sb.toString ();
		if (s.endsWith (".")) s = s.substring (0, s.length()-1);
		return s;
	}
	
	public float getFloat () {return value;}
	private void setFloat (float v, boolean replaceText, boolean fireListeners)
	{
		// Clamps first, so the text and the stored value always agree with the bounds.
		v = makeValid (v);
		if (replaceText == true)
		{
			int oldStart = getSelectionStart ();
			int oldEnd = getSelectionEnd ();
			String newText;
			if (maxFractionDigits >= 0) newText = MeasuredDimension2D.roundString (v, maxFractionDigits);
			else newText = v + "";
			
			if (formatter != null)
			{
				try
				{
					// The formatter is applied to the reparsed text, so rounding by
					// maxFractionDigits happens before formatting.
					float f = Float.parseFloat (newText);
					newText = formatter.format (f);
				}
				catch (NumberFormatException e) {}
			
			}
			setText (newText);
			// A saved selection index is restored only if it still fits within the new text.
			if (oldStart <= newText.length())
			setSelectionStart (oldStart);
			if (oldEnd <= newText.length())
			setSelectionEnd (oldEnd);
		}
	   value = v;
		if (fireListeners == true) fireActionEvent();
	}
	public void setFloat (float v)
	{
		// Programmatic sets rewrite the text but fire no action event.
		setFloat (v, true, false);
	}
	private float makeValid (String s)
	{
		StringBuffer sb = new StringBuffer ();
		boolean hitDecimalYet = false;
		for (int i = 0; i < s.length (); i++)
		{
			char c = s.charAt (i);
			if (Character.isDigit(c)) sb.append (c);
			else if (c == '.' && hitDecimalYet == false) {hitDecimalYet = true; sb.append (c);}
		}
		// Text with no digits gives 0.
		if (sb.length () == 0) return 0f;
		s = sb.toString();
		if (s.endsWith (".")) s = s.substring (s.length() - 1);
		try
		{
			return Float.parseFloat (s);
		}
		catch (NumberFormatException e) {return 0f;}
	}
	private float makeValid (float v)
	{
		// Example: with bounds 0 to 10, 12 becomes 10 and -3 becomes 0.
		if (v < min) v = min;
		else if (v > max) v = max;
		return v;
	}
	public void commit () {commit (true);}
	protected void commitData(boolean shouldReplaceText)
	{
		// The argument is ignored; the text is always rewritten and an action event always fires.
		setFloat (makeValid (), true, true);
	}
	public Object getData ()
	{
		return new Float (getFloat());						
	}
	
    public boolean isConstrainingSteps() {
        return constrainingSteps;
    }

    /** Sets whether changes to this component must reflect the logical structure of
     * its current data.  If so, then it jumps in units of the number returned by 
     * getStepSize().  Otherwise, it simply jumps in increments of that number, regardless
     * of the current value.
     */
    public void setConstrainingSteps(boolean b) {
        constrainingSteps = b;
    }

	protected void keyTyped (KeyEvent e) {}
	private void increment (float i)
	{
		float t = getFloat();
        if (constrainingSteps) {
		    // With snapping on and t not within 0.01 steps of a multiple of i, t moves to the next
		    // multiple in that direction, e.g. i 10, t 23 gives 30 and i -10 gives 20; a value
		    // already on a multiple moves one full step.
		    if (Math.abs (t/i - Math.round (t/i)) > 0.01)
		    {
			    if (i < 0) t = (float)Math.ceil (t/i) * i;
			    else t = (float)Math.floor (t/i + 1) * i;
		    }
		    else t += i;
        }
        else t += i;
		// The result is clamped to the bounds, then the text is rewritten and an event fires.
		t = Math.max (min, t);
		t = Math.min (max, t);
		setFloat (t, true, true);
	}
	protected void downArrow (KeyEvent e)
	{
		float multiplier = 1;
		if (e.isShiftDown()) multiplier = 10;
		// Shift multiplies the step by ten, e.g. a step of 10 moves down by 100; the key is
		// consumed before committing.
		increment (-increment*multiplier);
		e.consume();
		commit (true);			
	}
	protected void upArrow (KeyEvent e)
	{
		float multiplier = 1;
		if (e.isShiftDown()) multiplier = 10;
		// Same as downArrow but upward, e.g. with Shift and a step of 10 the value rises by 100.
		increment (increment*multiplier);
		e.consume();
		commit (true);			
	}
	
	}
