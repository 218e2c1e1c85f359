package com.t4l.swing;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Something that shows editing panels by key, one at a time, such as the
 * editing panel beside a document. Editors register their larger panels
 * with it and ask it to show them.
 */
public interface DisplaysPanels {
	/** Makes a panel known under a unique key, without showing it. */
	public void registerPanel(JComponent component, String key, String title);

	/** Registers a panel (if need be) and shows it. */
	public void showPanel(JComponent component, String key, String title);

	/** Listeners hear when another panel is shown. */
	public void addChangeListener(ChangeListener l);
}
