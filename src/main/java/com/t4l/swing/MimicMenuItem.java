package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item that stands for another menu item (usually one of the menu bar's)
 * in a contextual menu: it shows that item's text, icon and enabled state, and
 * choosing it chooses that item.
 * <P>Call <code>update()</code> before showing it, to copy the item's current state.
 */
public class MimicMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;

	JMenuItem source;
	boolean showAccelerator;

	public MimicMenuItem(JMenuItem source) {
		// By default the source's keyboard shortcut is shown.
		this(source, true);
	}

	/** @param showAccelerator whether this item shows the keyboard shortcut of the item it copies. */
	public MimicMenuItem(JMenuItem source, boolean showAccelerator) {
		this.showAccelerator = showAccelerator;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick(0) presses the source with no visible delay, so the source's own action
				// listeners do the work.
				if (MimicMenuItem.this.source != null)
					MimicMenuItem.this.source.doClick(0);
			}
		});
		assign(source);
	}

	/** Makes this item stand for another item. */
	public void assign(JMenuItem source) {
		this.source = source;
		update();
	}

	/** Copies the current text, icon, shortcut and enabled state of the item this stands for. */
	public void update() {
		setText(source.getText());
		setIcon(source.getIcon());
		setEnabled(source.isEnabled());
		// With showAccelerator false the shortcut is set to null, which also clears one left from
		// an earlier source of a reused item.
		setAccelerator(showAccelerator ? source.getAccelerator() : null);
	}
}
