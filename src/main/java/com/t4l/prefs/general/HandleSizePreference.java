/*
 * Keeps the size of the shape control handles as a 0–100 slider in the general group, stored as
 * the float "controlSize" in PreferenceManager.roaming with a default of 10. load rounds the
 * stored float into the slider, isDirty compares the slider with the same rounded value, and save
 * writes the slider back as a float.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.BetterSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Preference for storing the size of the shape control handles.
 * 
 */
public class HandleSizePreference extends Preference {
	JPanel panel;
	JSlider controlSize;
	
	public HandleSizePreference() {
		super(Messages.getString("Preference.HandleSize"), GENERAL_GROUP);
		controlSize = new BetterSlider(0, 100);
		
		panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		panel.add(new JLabel(Messages.getString("prefsHandleSize")), c);
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(controlSize, c);
	}
	
	public JPanel getPanel() {
		return panel;
	}
	
	public void load() throws Exception {
		// Stored value is rounded and clamped to the slider range.
		int size = 
			(int)(PreferenceManager.
				roaming.
					getFloat("controlSize", 10) 
				+ 0.5f
			);
		// For example, a stored 12.6 becomes 13.1 and truncates to 13, while a stored 150 lands on
		// the slider maximum.
		controlSize.setValue(Math.max(controlSize.getMinimum(), Math.min(controlSize.getMaximum(), size)));
	}
	
	public boolean isDirty() {
		int current = controlSize.getValue();
		// This uses the same rounding as load, so a stored 12.4 with the slider at 12 is not
		// dirty.
		int size = 
			(int)(PreferenceManager.
				roaming.
					getFloat("controlSize", 10) 
				+ 0.5f
			);
		if (current != size) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean save() throws Exception {
		// The whole-number slider value is stored as a float, so the next load rounds it back to
		// the same integer.
		float size = controlSize.getValue();
		PreferenceManager.roaming.setFloat("controlSize", size);
		return true;
	}
}
