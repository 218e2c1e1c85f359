package com.t4l.swing;

import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that leaves its menu open when the user clicks it,
 * so several items of a menu can be checked in one go.
 */
public class BetterCheckBoxMenuItem extends JCheckBoxMenuItem {
	private static final long serialVersionUID = 1L;

	public BetterCheckBoxMenuItem(String text) {
		super(text);
	}

	protected void processMouseEvent(MouseEvent e) {
		// A release inside the item toggles it here and is not passed on, so the menu never gets
		// the release that closes it. setArmed keeps the item highlighted.
		if (e.getID() == MouseEvent.MOUSE_RELEASED && isEnabled() && contains(e.getPoint())) {
			doClick(0);
			setArmed(true);
			return;
		}
		super.processMouseEvent(e);
	}
}
