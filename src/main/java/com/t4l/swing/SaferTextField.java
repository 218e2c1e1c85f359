package com.t4l.swing;

import java.awt.Graphics;

import javax.swing.JTextField;

import com.t4l.error.ErrorManager;

/**
 * A JTextField that survives errors in its painting: a failure while the text
 * is drawn (as some text engines throw when the text changes on another thread) is
 * logged, and the field is painted again, instead of breaking the window's painting.
 */
public class SaferTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public SaferTextField(int columns) {
		super(columns);
	}

	protected void paintComponent(Graphics g) {
		try {
			super.paintComponent(g);
		} catch (RuntimeException e) {
			ErrorManager.println(e);
			// Asks for another paint, so the field shows once a later paint succeeds.
			repaint();
		}
	}
}
