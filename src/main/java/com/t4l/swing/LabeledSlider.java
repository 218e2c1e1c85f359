package com.t4l.swing;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The LabeledSlider is a convenience.   It enables a slider control
 * to contain its value in text as well, so you can see what the
 * value really is.  You can set a prefix and suffix and a 
 * formatter for the numeric value.
 */
public class LabeledSlider extends JPanel {
	
    Vector listeners = new Vector();
    String prefix = "Value:";
    String suffix = "";
    NumberFormat formatter =
        new DecimalFormat ("#,###,###");
    JLabel jlabel;
    FloatSlider slider;
    boolean focusTraversable;
 
    public LabeledSlider (float min, float max)
    {
        // Starts at the minimum value with the default formatter, the "Value:" prefix and an empty
        // suffix, and takes part in focus traversal.
        this (min, max, min, null, null, null, true);        
    }

    public LabeledSlider (float min, float max, boolean focusTraversable)
    {
        this (min, max, min, null, null, null, focusTraversable);        
    }

    /**
     * A null formatter, prefix or suffix keeps that field's default.
     */
    public LabeledSlider (float min, float max, float value, NumberFormat formatter, String prefix, String suffix, boolean focusTraversable)
    {
        if (formatter != null)
            this.formatter = formatter;
        if (prefix != null)
            this.prefix = prefix;
        if (suffix != null)
            this.suffix = suffix;
        jlabel = new JLabel();
        Font f = jlabel.getFont();
        jlabel.setFont(f.deriveFont(10.0f));
        
        this.focusTraversable = focusTraversable;
        // The anonymous subclass answers from the outer field on every call, so changing
        // focusTraversable later takes effect.
        slider = new FloatSlider(min, max) {
        	public boolean isFocusTraversable() {
        		return LabeledSlider.this.focusTraversable;
        	}
        };
        // Without focus traversal, mouse clicks also do not pull focus onto the slider.
        if (focusTraversable == false)
            slider.setRequestFocusEnabled (false);
        // The value is set before the change listener is attached, so the initial value notifies
        // no listener.
        setFloatValue (value);
        updateLabel();
        slider.addChangeListener (new ChangeListener() {
        	public void stateChanged(ChangeEvent e) {
                fireChangeListener (slider);
                // Listeners run before the label refreshes, so a listener reading getLabel() still
                // sees the previous text.
                updateLabel();
        	}
        });
        
        setLayout (new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        add (slider, c);
        
        ++c.gridy;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        add (jlabel, c);        
    }
    
/**
returns the underlying slider.
*/
    public JSlider getSlider()
    {
        return slider;
    }
    
    public JLabel getLabel()
    {
        return jlabel;
    }
    
    public void updateLabel ()
    {
    	updateLabel (slider.getFloatValue());
    }
    
    private void updateLabel (float displayedValue)
    {
        // dig out the value and update the text
        String s = formatter.format (displayedValue);

        // The label is prefix, space, formatted value, space, suffix. For example, the default
        // prefix with 1234.6 gives "Value: 1,235 ", where the trailing space comes from the empty
        // suffix.
        jlabel.setText (
            new StringBuffer (String.valueOf (prefix)).append (" ")
            .append (s).append (" ")
            .append (suffix).toString());        
    }
    
    /* (non-Javadoc)
	 * @see javax.swing.JSlider#setValue(int)
	 */
	public void setValue(int val) {
		setFloatValue (val);
	}

	public void setFloatValue (float value)
    {
		slider.setFloatValue (value);
        updateLabel();
    }
    
	public void setFloatValueSafely (float value)
    {
		slider.setFloatValueSafely (value);
        // The label is formatted from the given value rather than read back from the slider.
        updateLabel(value);
    }
    
	/* (non-Javadoc)
	 * @see javax.swing.JSlider#getValue()
	 */
	public int getValue() {
		return slider.getValue();
	}
	
	public float getFloatValue ()
    {
        return slider.getFloatValue();
    }
    
    /**
     * A new prefix shows only at the next label update, not immediately.
     */
    public void setPrefix (String prefix)
    {
        this.prefix = prefix;
    }

    /**
     * A new suffix shows only at the next label update, not immediately.
     */
    public void setSuffix (String suffix)
    {
        this.suffix = suffix;
    }

    public static float round (float f, int digits)
    {
        return FloatSlider.round (f, digits);
    }
    
	public float getFloatForInt (int i)
	{
		return slider.getFloatForInt (i);
	}

	public float getFloatMaximum() {
		return slider.getFloatMaximum();
	}
	
	public float getFloatMinimum() {
		return slider.getFloatMinimum();
	}
	
	/**
	 * Sets up the slider with all the labels you need in the supplied array.
	 * 
	 * @param v a sorted array (low to high) of values that must appear on
	 * the slider.   Example: 0, 1, 10, 100.
	 */
	public void setLabels(float[] v)
	{
		slider.setLabels(v);
	}


	public void setLabels (float[] f, String[] s)
	{
		slider.setLabels(f, s);
	}
	
	/**
	 * Registers a listener that is notified when the slider's
	 * value changes.
	 */
	public void addChangeListener (Object l)
	{
        // Listeners are stored as Object, but fireChangeListener casts each one to ChangeListener.
        // Anything else throws ClassCastException on the next value change.
        listeners.add (l);
	}

	/**
	 * Unregisters a listener added with addChangeListener.
	 */
	public void removeChangeListener (Object l)
	{
        if (listeners == null)
            return;
        listeners.remove (l);
	}
    
    /**
     * Called by a slider change event
     */
    public void fireChangeListener (Object l)
    {
        if (listeners == null)
            return;
        
        // The argument is not used; every event has this panel as its source.
        for (int a=0; a< listeners.size(); ++a)
            ((ChangeListener)(listeners.elementAt(a))).stateChanged
            (new ChangeEvent (this));
    }

	/* (non-Javadoc)
	 * @see java.awt.Container#setVisible(boolean)
	 */
	public void setVisible(boolean b) {
		// Visibility is passed on to the slider and the label.
		jlabel.setVisible(b);
		slider.setVisible(b);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setToolTipText(java.lang.String)
	 */
	public void setToolTipText(String text) {
		// The tooltip is placed on the slider only.
		slider.setToolTipText(text);
	}    
}
