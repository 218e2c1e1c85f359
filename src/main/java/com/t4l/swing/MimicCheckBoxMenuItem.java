package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that stands for another check box menu item in a
 * contextual menu: it shows that item's text, state and enabled state, and
 * choosing it chooses that item.
 * <P>Call <code>update()</code> before showing it, to copy the item's current state.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem {
	/**
	 * Kept only so the class stays serializable like its Swing superclass; the value is not
	 * otherwise read.
	 */
	private static final long serialVersionUID = 1L;

	JCheckBoxMenuItem source;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem source) {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (MimicCheckBoxMenuItem.this.source != null) {
					// Clicking the source toggles it and runs its own listeners; update() then
					// copies its state back over this item's own toggle.
					MimicCheckBoxMenuItem.this.source.doClick(0);
					update();
				}
			}
		});
		// assign() calls update(), which reads the source at once, so the source must not be null.
		assign(source);
	}

	/** Makes this item stand for another item. */
	public void assign(JCheckBoxMenuItem source) {
		this.source = source;
		update();
	}

	/** Copies the current text, icon, state and enabled state of the item this stands for. */
	public void update() {
		setText(source.getText());
		setIcon(source.getIcon());
		setEnabled(source.isEnabled());
		setSelected(source.isSelected());
	}
}
