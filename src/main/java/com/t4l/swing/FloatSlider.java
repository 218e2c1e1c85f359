/*
 * Lets a slider with integer positions edit a float range by mapping [min, max] linearly onto the
 * integer bounds that getMinimum/getMaximum report. Conversions work in both directions, so
 * setting, reading and placing labels all go through getIntForFloat and getFloatForInt.
 * setFloatValueSafely clamps a value and sets it without sending change events.
 */
package com.t4l.swing;

import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JSlider;

public class FloatSlider extends BetterSlider
{
	protected float min, max;
	public FloatSlider (float min, float max)
	{
		// Starts at the midpoint, e.g. min 2 and max 6 give 4.
		this (JSlider.HORIZONTAL, min, max, ((max-min)/2f + min));
	}
	public FloatSlider (int orientation, float min, float max, float initialValue)
	{
		// Uses 1000 steps by default.
		this (orientation, min, max, initialValue, 1000);
	}
	public FloatSlider (int orientation, float min, float max, float initialValue, int stepping)
	{
		super (orientation, 0, stepping, 0);
		// Reversed bounds are swapped, so (5, 1) is stored as min 1 and max 5.
		this.min = Math.min (min, max);
		this.max = Math.max (max, min);
		setFloatValue (initialValue);
	}
	
	/**
	 * The integer position does not move, so getFloatValue maps that same position onto the new
	 * range.
	 */
	public void setFloatMinimum (float f) {min = f;}
	public void setFloatMaximum (float f) {max = f;}
	
	public void setLabels (float[] values)
	{
		String[] s = new String [values.length];
		// Label text is truncated to two decimals by round.
		for (int i = 0; i < values.length; i++) s[i] = round(values[i], 2) + "";
		setLabels (values, s);
	}
	
	public void setLabels (float[] values, String[] labels)
	{
		Hashtable hash = new Hashtable();
		for (int i = 0; i < values.length; i++)
		{
			int index = getIntForFloat(values[i]);
			JLabel label = new JLabel(labels[i]);
			Font font = getFont();
			// Labels use the slider's font two points smaller.
			label.setFont(font.deriveFont(font.getSize2D() - 2f));
			hash.put (new Integer (index), label);
		}
		setLabelTable(hash);
		setPaintLabels (true);
	}
	
	/**
	 * Truncates toward zero instead of rounding, e.g. 3.14159 with 2 places gives 314.159, then
	 * 314, then 3.14.
	 */
	public static float round (float f, int places)
	{
		for (int i = 0; i < places; i++) f *= 10f;
		f = (int)f;
		for (int j = 0; j < places; j++) f /= 10f;
		return f;
	}
	
	public float getFloatMinimum () {return min;}
	public float getFloatMaximum () {return max;}
	
	public int getIntForFloat (float value)
	{
		// Example: min 0, max 10, integer bounds 0 to 1000; a value of 2.5 gives p = 0.25 and
		// position 250, and the int cast truncates.
		float p = (value - min) / (max - min);
		return (int)(p * (getMaximum() - getMinimum()) + getMinimum());
	}
	public float getFloatForInt (int i)
	{
		float p = ((float)i - getMinimum())/((float)getMaximum() - getMinimum());
		return (max-min) * p + min;
	}
	
	protected void fireStateChanged()
	{
		// Events are suppressed while setFloatValueSafely is running.
		if (adjusting > 0) return;
		super.fireStateChanged();
	}
	
	private int adjusting = 0;
	public void setFloatValueSafely (float f)
	{
		adjusting ++;
		// Clamping first keeps setFloatValue from throwing for values out of range.
		f = Math.min (f, getFloatMaximum());
		f = Math.max (f, getFloatMinimum());
		setFloatValue(f);
		adjusting --;
	}
	public void setFloatValue (float value)
	{
		// Unlike setFloatValueSafely, values out of range are rejected, not clamped.
		if (value < min) throw new IllegalArgumentException ("The minimum of this slider is " + min + ": Illegal attempt to set its value to " + value + ".");
		else if (value > max) throw new IllegalArgumentException ("The maximum of this slider is " + max + ": Illegal attempt to set its value to " + value + ".");
		int i = getIntForFloat (value);
		setValue(i);
	}
	public float getFloatValue () 
	{
		return getFloatForInt (getValue());
	}
}
