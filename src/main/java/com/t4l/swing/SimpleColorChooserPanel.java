package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JColorChooser;

/**
 * A saveable panel holding a color chooser. <code>showDialog()</code> returns
 * <code>OK_OPTION</code> (1) when the user approves a color, which <code>getColor()</code>
 * then returns.
 */
public class SimpleColorChooserPanel extends SaveablePanel {
	private static final long serialVersionUID = 1L;

	JColorChooser chooser = new JColorChooser();
	/**
	 * The color until one is set or approved; the chooser itself is only read when the panel
	 * saves.
	 */
	Color color = Color.black;

	public SimpleColorChooserPanel() {
		setLayout(new BorderLayout());
		add(chooser, BorderLayout.CENTER);
	}

	/** The approved color. */
	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
		chooser.setColor(c);
	}

	/** Shows the approved color in the chooser. */
	public void load() {
		chooser.setColor(color);
	}

	/** Approves the color shown in the chooser. */
	public boolean save() {
		color = chooser.getColor();
		return true;
	}

	/**
	 * Always reports a change, since the panel does not compare the chooser's color with the
	 * approved one.
	 */
	public boolean isDirty() {
		return true;
	}

	protected String getRevertText() {
		return null;
	}
}
