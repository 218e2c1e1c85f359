/*
 * Wraps a float editor that is either a JSpinner over a BoundedSpinnerNumberModel, built through
 * reflection, or a FloatTextField when the spinner cannot be set up. The static usingSpinners flag
 * picks the path; a failure while building a spinner clears it, so that panel and any later one
 * use the text field. The FloatController chosen in the constructor hides which editor is in use,
 * and the panel's own methods call through it. Spinner change events and text field action events
 * both go to fireListeners, which notifies one shared list of ActionListeners and ChangeListeners.
 */
package com.t4l.swing;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FloatPanel extends JPanel
{ 
    
	
	
    /**
     * Loads JSpinner by name and caches the class; any Throwable, including the
     * NoClassDefFoundError rethrown from the inner catch, makes the answer false. The cached Class
     * fields below have no initializers, so the value stored while usingSpinners is initialized is
     * not reset later in class initialization.
     */
    public static boolean isSpinnerAvailable () 
	{
		try
		{
			if (jSpinnerClass == null)
			{
				try {jSpinnerClass = Class.forName("javax.swing.JSpinner");}
				catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}		
			}
		   if (jSpinnerClass == null) return false;
			return true;
			
		}
		catch (Throwable t) {return false;}
	}
	
	
	/** Placed here so that users of this class can be told whether the current VM is using
	 *  JSpinner's as the basis for Float
	 */
	public static boolean usingSpinners = isSpinnerAvailable (); 
	
	
    // the panel will be the component -- either a FloatTextField or JSpinner
    public JComponent 	component;
	/**
	 * Set once by the constructor to a spinner-backed or text-field-backed implementation; every
	 * value, bound and step call goes through it.
	 */
	FloatController 		controller;		
   private int 			cols;
   /**
    * Returned by getMinimum/getMaximum and updated only by setMinimum/setMaximum.
    */
   float 					max, min;
	NumberFormat 			formatter;
    /**
     * Created lazily by the first add call, so fireListeners and the remove methods must handle
     * null; it holds ActionListeners and ChangeListeners together.
     */
    Vector 					listeners;	
    
    public JComponent getComponent () {return component;}
    public FloatPanel (int cols, float min, float max)
    {
        // Starts at the midpoint with a step of 1, e.g. min 0 and max 10 give an initial value of
        // 5.
        this (cols, min, max, ((min + max)/2f), 1f);
    }
    /**
     * The tooltip goes to the inner editor because that editor fills the whole panel.
     */
    public void setToolTipText (String s) {component.setToolTipText(s);}
    
    // controller
    abstract class FloatController
    {        
        public abstract float getFloat ();
        public abstract boolean commit ();
        public abstract void setFloat (float f);
        public abstract void setMinimum (float f);
        public abstract void setMaximum (float f);
        public abstract float getStepSize ();
        public abstract void setStepSize (float f);
        public abstract void setNumberFormat (java.text.NumberFormat n);
	}

    public FloatPanel (int cols, float min, float max, float initialValue, float stepSize)
    {        
        // open spinners
        super (new GridBagLayout());
        this.cols = cols;
        
        if (usingSpinners == true)
        {
            try
            {
				if (boundedSpinnerModelClass == null)
				{
					try {boundedSpinnerModelClass = Class.forName("com.t4l.swing.BoundedSpinnerNumberModel");}
					catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
				}
				// Finds the constructor taking four doubles and passes value, min, max and step in
				// that order, each boxed as a Double.
				Constructor con = boundedSpinnerModelClass.getConstructor(new Class[] {double.class, double.class, double.class, double.class});
				Object model = con.newInstance (new Object[] {new Double(initialValue), new Double (min), new Double(max), new Double (stepSize)});
				
				if (jSpinnerClass == null)
				{
					try {jSpinnerClass = Class.forName("javax.swing.JSpinner");}
					catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}					
				}
				if (spinnerModelClass == null)
				{
					try {spinnerModelClass = Class.forName("javax.swing.SpinnerModel");}
					catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}					
				}
				// Uses the JSpinner(SpinnerModel) constructor, so the model class must be loaded
				// first.
				con = jSpinnerClass.getConstructor(new Class [] {spinnerModelClass});
                Object spinner = con.newInstance(new Object[] {model});
                component = (JComponent)spinner;
				
                Dimension d = component.getPreferredSize();
                // Only the preferred width changes and the height stays as computed, e.g. cols 5
                // gives 30 + 50 = 80 pixels.
                d.width = 30 + 10 * cols;
                component.setPreferredSize(d);
				
				controller = new FloatController()
				{
					// These bounds are separate from the panel's fields and are used by setFloat
					// only once setMinimum or setMaximum on this controller has set them.
					float max, min;
					boolean minDefined = false, maxDefined = false;
					public float getFloat ()
					{
						BoundedSpinnerNumberModel m = getModel();
						return m.getNumber().floatValue();
					}
					public boolean commit ()
					{
						// commitEdit moves the editor's typed text into the model; a parse failure
						// is logged and reported as false instead of thrown.
						try {((JSpinner)component).commitEdit(); return true;}
						catch (Exception e) {ErrorManager.println (e); return false;}
					}
					public float getStepSize ()
					{
						BoundedSpinnerNumberModel m = getModel();
						return m.getStepSize().floatValue();
					}
					public void setStepSize (float f)
					{
						BoundedSpinnerNumberModel m = getModel();
						m.setStepSize(new Float (f));
					}
					public void setNumberFormat (java.text.NumberFormat n)
					{
					}
					private BoundedSpinnerNumberModel getModel ()
					{
						return (BoundedSpinnerNumberModel)((JSpinner)component).getModel();							
					}
					public void setFloat (float f)
					{
						// clamp to the defined range before handing the value to the spinner
						if (minDefined == true) f = Math.max (f, min);
						if (maxDefined == true) f = Math.min (f, max);
					
						Double d = new Double (f);
						((JSpinner)component).setValue(d);								
					}
					public void setMinimum (float f)
					{
						min = f;
						minDefined = true;
						BoundedSpinnerNumberModel m = getModel();
						m.setMinimum(new Double (f));
					}
					public void setMaximum (float f)
					{
						max = f;
						maxDefined = true;
						BoundedSpinnerNumberModel m = getModel();
						m.setMaximum(new Double (f));
					}
					private void println (BoundedSpinnerNumberModel m)
					{
						String s = "";
						try {s += " value=" + m.getNumber();} catch (Exception e) {}
						try {s += " minimum=" + m.getMinimum();} catch (Exception e) {}
						try {s += " maximum=" + m.getMaximum();} catch (Exception e) {}
						try {s += " stepsize=" + m.getStepSize();} catch (Exception e) {}
						try {s += " nextValue=" + m.getNextValue();} catch (Exception e) {}
						try {s += " previousValue=" + m.getPreviousValue();} catch (Exception e) {}
						System.out.println ("BoundedSpinnerNumberModel[" + s.trim() + "]");
					}
				};
				// add the listener
				((JSpinner)spinner).addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent e) {fireListeners ();}
                });
				((JSpinner)spinner).setEditor (new BoundedSpinnerNumberEditor ((JSpinner)spinner));
            }
            catch (Exception e) {usingSpinners = false;}
        }
        
        if (usingSpinners == false)
		{
			// FloatTextField orders and clamps its own bounds, so setFloat(initialValue) is
			// clamped into [min, max].
			FloatTextField t = new FloatTextField (cols, min, max);
			t.setFloat(initialValue);
            t.setStepSize(stepSize);
			controller = new FloatController()
			{
				public float getFloat ()
				{
					return ((FloatTextField)component).getFloat();
				}
				public boolean commit ()
				{
                    ((FloatTextField)component).commit();
                    return true;
				}
				public float getStepSize ()
				{
					return ((FloatTextField)component).getStepSize();
				}
				public void setStepSize (float f)
				{
					((FloatTextField)component).setStepSize(f);
				}
				public void setNumberFormat (java.text.NumberFormat n)
				{
					((FloatTextField)component).setNumberFormat(n);
				}
				
				public void setFloat (float f) {((FloatTextField)component).setFloat (f);}
				public void setMaximum (float f) {((FloatTextField)component).setMaximum (f);}
				public void setMinimum (float f) {((FloatTextField)component).setMinimum (f);}
			};			
			
			// add a listener to fire the listeners
            t.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fireListeners ();
                }
            });
            component = t;
        }
        // One cell that takes all extra space, so the editor grows with the panel in both
        // directions.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = c.BOTH;
        c.anchor = c.CENTER;
        
        add (component, c);
		DecimalFormat f = new DecimalFormat ();
		f.setMaximumFractionDigits(2);
		f.setGroupingUsed(false);
	}
	
	public float getMaximum () {return max;}
	public boolean commit () {return controller.commit();}
	public float getMinimum () {return min;}
	
	public void setMinimum (float f) {min = f; controller.setMinimum(f);}
	public float getStepSize () {return controller.getStepSize();}
	public void setStepSize (float f) {controller.setStepSize (f);}
    /**
     * Only the text field uses the format; on the spinner path it is only stored.
     */
    public void setNumberFormat (NumberFormat n)
	{
		formatter = n; 
		if (component instanceof FloatTextField) ((FloatTextField)component).setNumberFormat(formatter);
	}
	
	/**
	 * Builds a DecimalFormat pattern, e.g. b true and 3 digits give "#.###", while b false or 0
	 * digits give "#" (whole numbers).
	 */
	public void setShowDecimals (boolean b, int maxFractionDigits)
	{
		String f = "#";
		if (b && maxFractionDigits > 0)
		{
			f+= ".";
			for (int i = 0; i < maxFractionDigits; i++) f += "#";
		}
        if (!(component instanceof FloatTextField))
        {
        
            try
            {
               // On the spinner path a JSpinner.NumberEditor built from the pattern is installed
               // with setEditor through reflection; failures are printed and the old editor stays.
               Class spinnerEditorClass = Class.forName ("javax.swing.JSpinner$NumberEditor");
               if (jSpinnerClass == null)
               {
                   try {jSpinnerClass = Class.forName("javax.swing.JSpinner");}
                   catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
               }
               Constructor c = spinnerEditorClass.getConstructor(new Class[] {jSpinnerClass, java.lang.String.class});
               Object spinnerEditor = c.newInstance (new Object[] {component, f});
               if (jComponentClass == null)
               {
                   try {jComponentClass = Class.forName("javax.swing.JComponent");}
                   catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
               }
               Method m = component.getClass().getMethod ("setEditor", new Class[] {jComponentClass});
               m.invoke (component, new Object[] {spinnerEditor});
            }
            catch (Exception e) {e.printStackTrace();}
        }
        else
        {
            // On the text field path the new DecimalFormat replaces any format set earlier through
            // setNumberFormat.
            formatter = new DecimalFormat (f);
            ((FloatTextField)component).setNumberFormat (formatter);
        }
	}
	
	public void setMaximum (float f) {max = f; controller.setMaximum(f);}
	/**
	 * Reads the value from whichever editor the controller wraps.
	 */
	public float getFloat ()
    {
        return controller.getFloat();
    }
	public void setFloat (float f)
	{
		// Equal values are skipped, so listeners fire only on a real change; on the spinner path
		// the spinner's own change event fires them.
		if (f != getFloat())
		{
			controller.setFloat (f);
			if (component instanceof FloatTextField) fireListeners();
		}
	}
	
	// set listeners
    public void addActionListener (ActionListener l)
    {
        // Both add methods share one list, so an object added twice is notified twice, and a
        // remove takes out only its first occurrence.
        if (listeners == null) listeners = new Vector ();
        listeners.add (l);
    }
    public void addChangeListener (ChangeListener l)
    {
        if (listeners == null) listeners = new Vector ();
        listeners.add (l);
    }
    public void removeActionListener (ActionListener l)
    {
        if (listeners == null) return;
        listeners.remove (l);
    }
    public void removeChangeListener (ChangeListener l)
    {
        if (listeners == null) return;
        listeners.remove (l);
    }
    
    // fire listeners
    protected void fireListeners ()
    {
        if (listeners == null) return;
        // The value is read once so that every ActionEvent in this pass carries the same text.
        float f = getFloat();
        for (int i = 0; i < listeners.size(); i++)
        {
            Object obj = listeners.get(i);
            // The checks are independent, so an object that implements both interfaces gets both
            // calls; each call's exceptions are printed so the remaining listeners still run.
            if (obj instanceof ActionListener)
			{				
				try {((ActionListener)obj).actionPerformed (new ActionEvent (this, 0, "value changed to " + f));}
				catch (Exception e) {e.printStackTrace();}
			}
			if (obj instanceof ChangeListener)
			{				
				try {((ChangeListener)obj).stateChanged (new ChangeEvent (this));}
				catch (Exception e) {e.printStackTrace();}
			}
        }
    }
	
	// static stuff for reflection
	static Class jSpinnerClass;
	static Class boundedSpinnerModelClass;
	static Class spinnerModelClass;
	static Class jComponentClass;
}
