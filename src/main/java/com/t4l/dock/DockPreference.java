package com.t4l.dock;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Preference panel for dock controls.  This is a module - to display the
 * controls, create an instance of this and then add it to 
 * whatever window is appropriate.
 *
 */
class DockPreference extends JPanel {
	/**
	 * Selected state mirrors the application's dock auto-hide setting read at construction.
	 */
	JCheckBox box;
	JLabel label;
	
	public DockPreference() {
		super(new GridBagLayout());

		box = new JCheckBox("Hide the dock when this application is open");
		// A single space rather than empty text keeps the label's row height, so the layout does
		// not jump when a message appears.
		label = new JLabel(" ");
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.weighty = 1;

		add(box, c);
		c.gridy ++;
		c.insets = new Insets(5,0,0,0);
		add(label, c);
		
		box.setSelected(DockManager.isAppAutoHide());
		box.addActionListener(actionListener);
	}
	
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The setting is stored first, so the relaunch check below reflects the new value.
			DockManager.setAppAutoHide(box.isSelected());

			if(DockManager.isRelaunchNeeded()) {
				label.setText("To see this you must re-launch the application.");
			}
			else {
				label.setText(" ");
			}
		}
	};
	
}
