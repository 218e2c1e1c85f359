/*
 * Provides an integer entry control that wraps either a JSpinner built through reflection or an
 * IntegerTextField, chosen by the static usingSpinners flag. The constructor builds the inner
 * control plus an IntController adapter, so getInt and setInt work the same way for both. Edits in
 * either control, and setInt on the text-field path, run fireListeners, which notifies the
 * registered ActionListeners and ChangeListeners from one shared list.
 */
package com.t4l.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
	If JSpinner is available in this JVM use it, otherwise use a IntegerTextField
*/
public class IntegerPanel extends JPanel {
	 /**
		whether JSpinner can be loaded in this JVM. If spinners are not available or 
		usingSpinners is set to false then IntegerTextFields are used
	*/
	public static boolean isSpinnerAvailable() {
		// Returns true once the JSpinner class loads. A missing class becomes a
		// NoClassDefFoundError, which the Throwable catch turns into false. The loaded class is
		// cached in jSpinnerClass.
		try {
			Class c = jSpinnerClass;
			if (c == null) {
				try {
					c = jSpinnerClass = Class.forName("javax.swing.JSpinner");
				}
				catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			if (c==null) {
				return false;
			}
			return true;
		}
		catch (Throwable t) {
			
		}
		return false;
	}
	/**
	 * Computed once when the class loads. Setting it false before construction forces text fields.
	 */
	public static boolean usingSpinners = isSpinnerAvailable();
	/**
		this component is either of type JSpinner or IntegerTextField depending on jvm
	*/
	public JComponent component;
	IntController controller;
	Vector listeners;
	public IntegerPanel(int min, int max) {
		// Starts halfway using integer division: 0..10 gives 5 and -3..0 gives -1, with a step of
		// 1.
		this(min, max, (min+max)/2, 1);
	}
	
	/**
		enable or disable this component
	*/
	public void setEnabled(boolean b) {
		// The inner control is disabled too, so it stops taking input along with the panel.
		component.setEnabled(b);
		super.setEnabled(b);
	}
	
	/**
	 * Class objects loaded lazily by name and shared by all panels.
	 */
	static Class jSpinnerClass, spinnerNumberModelClass, spinnerModelClass;
	
	abstract class IntController {
		public abstract int getInt();
		public abstract void setInt(int value);
	}
	
	public IntegerPanel(int minValue, int maxValue, int initialValue, int stepSize) {
		super(new GridBagLayout());
		if (usingSpinners) {
			try {
				final Class modelClass,
					spinnerClass;
				Class c = spinnerNumberModelClass;
				if (c == null) {
					try {
						c = spinnerNumberModelClass = Class.forName("javax.swing.SpinnerNumberModel");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
				}
				modelClass = c;
				
				// Looks up SpinnerNumberModel's four-int constructor; the arguments below go in
				// the order value, min, max, step.
				final Constructor modelConstructor = modelClass.getConstructor(
					new Class[]
						{
							Integer.TYPE,
							Integer.TYPE,
							Integer.TYPE, 
							Integer.TYPE
						});
				final Object model = modelConstructor.newInstance(new Object[]{
					new Integer(initialValue), 
					new Integer(minValue), 
					new Integer(maxValue), 
					new Integer(stepSize)
				});
				c = jSpinnerClass;
				if (c == null) {
					try {
						c = jSpinnerClass = Class.forName("javax.swing.JSpinner");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
				}
				spinnerClass = c;
				c = spinnerModelClass;
				if (c == null) {
					try {
						c = spinnerModelClass = Class.forName("javax.swing.SpinnerModel");
					}
					catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
				}
				// JSpinner's constructor is found by its SpinnerModel parameter type, so the
				// lookup needs that interface class rather than the model's own class.
				final Constructor spinnerConstructor = spinnerClass.getConstructor(new Class[]{c});
				Object spinner = spinnerConstructor.newInstance(new Object[]{model});
				component = (JComponent) spinner;
				controller = new IntController() {
					public int getInt() {
						Object obj = ((JSpinner)(component)).getValue();
						if (obj instanceof Integer) {
							return ((Integer) obj).intValue();
						}
						else {
							// Spinner values are Objects, so anything that is not an Integer is
							// parsed from its text.
							return Integer.parseInt(obj.toString());
						}
					}
					public void setInt(int i) {
						Integer i2 = new Integer (i);
						((JSpinner)(component)).setValue(i2);
					}
				};
				
				// add a change listener
				((JSpinner) spinner).addChangeListener(
					new ChangeListener() {
						public void stateChanged(ChangeEvent e) {
							fireListeners();
						}
					}
				);
			}
			catch (Exception e) {
				// Any reflection failure drops into the text-field branch below. Because the flag
				// is static, every later panel also uses text fields.
				usingSpinners = false;
			}
		}
		if (!usingSpinners) {
			final IntegerTextField t = new IntegerTextField(minValue, maxValue);
			t.setInt(initialValue);
			t.setStepSize(stepSize);
			controller = new IntController() {
				public int getInt() {
					return ((IntegerTextField)(component)).getInt();
				}
				public void setInt(int i) {
					((IntegerTextField)(component)).setInt(i);
				}
			};
			t.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						fireListeners();
					}
				}
			);
			component = t;
		}
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// One cell with full weight and BOTH fill, so the control stretches to the panel's size.
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		add(component, c);
		
	}
	public int getInt() {
		return controller.getInt(); 
	}
	
	public void setInt(int i) {
		// An equal value is skipped, so no event fires. The spinner reports changes through the
		// ChangeListener added in the constructor, so listeners are fired by hand only for the
		// text field.
		if (i != getInt()) {
			controller.setInt(i);
			if (component instanceof IntegerTextField) {
				fireListeners();
			}
		}
	}
	
	public void addActionListener(ActionListener l) {
		// The list is created on first registration; fireListeners and the remove methods return
		// early while it is null.
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.add(l);
	}
	
	public void addChangeListener(ChangeListener l) {
		if (listeners == null) {
			listeners = new Vector();
		}
		listeners.add(l);
	}
	
	
	public void removeActionListener(ActionListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}
	public void removeChangeListener(ChangeListener l) {
		if (listeners == null) {
			return;
		}
		listeners.remove(l);
	}
	
	protected void fireListeners() {
		if (listeners == null) {
			return;
		}
		// The value is read once, so every listener sees the same number in the event command. A
		// listener that implements both interfaces is called twice, and an exception from one
		// listener is printed without stopping the rest.
		final int i = getInt();
		for (int a=0; a<listeners.size(); a++) {
			Object obj = listeners.get(a);
			if (obj instanceof ActionListener) {
				try {
					((ActionListener) obj).actionPerformed(new ActionEvent(this, 0, "value changed to "+i));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (obj instanceof ChangeListener) {
				try {
					((ChangeListener) obj).stateChanged(new javax.swing.event.ChangeEvent(this));
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
