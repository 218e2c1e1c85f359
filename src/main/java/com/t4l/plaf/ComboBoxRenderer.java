package com.t4l.plaf;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders combo box items that are labels (an icon and text). In the open list each
 * item is indented one step further than the one above it, so a list of folders reads as a path.
 */
public class ComboBoxRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The superclass gets the label's text rather than the JLabel, which it would otherwise
		// show through toString().
		Object shown = value instanceof JLabel ? ((JLabel) value).getText() : value;
		super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
		if (value instanceof JLabel)
			setIcon(((JLabel) value).getIcon());
		// Index -1 is the closed box's own display and is never indented. For example, index 3
		// gets a 31-pixel left border.
		int indent = index < 0 ? 0 : index * 10;
		setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1 + indent, 1, 1));
		return this;
	}
}
