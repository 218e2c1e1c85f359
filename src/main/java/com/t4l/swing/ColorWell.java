/*
 * A focusable swatch that holds a color, which may be null, and opens a non-modal JColorChooser
 * dialog on a click or the space key. While the dialog is open, each change in the chooser goes
 * through setColor, so the swatch and the action listeners follow the choice as it changes. Cancel
 * puts back the color captured when the dialog opened. setColor tells the listeners only when the
 * color really changes.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.t4l.swing.resources.Messages;

/**
 * A swatch of a color. Clicking it (or pressing space) opens a color chooser
 * whose choice shows in the well as it changes; Cancel in the chooser puts the old color back.
 * <P>Action listeners hear every change of color.
 */
public class ColorWell extends JComponent {
	private static final long serialVersionUID = 1L;

	Color color;
	Vector listeners = new Vector();
	JDialog dialog;
	JColorChooser chooser;

	public ColorWell(Color c) {
		color = c;
		setFocusable(true);
		setPreferredSize(new Dimension(30, 20));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (isEnabled()) activate();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (isEnabled() && e.getKeyCode() == KeyEvent.VK_SPACE) activate();
			}
		});
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		// A null-safe comparison: setting the same color, or null in place of null, fires nothing.
		if (c == null ? color == null : c.equals(color)) return;
		color = c;
		repaint();
		fireActionListeners();
	}

	public void addActionListener(ActionListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	protected void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "color");
		Object[] array = listeners.toArray();
		for (int a = 0; a < array.length; a++)
			((ActionListener) array[a]).actionPerformed(e);
	}

	/** Opens the color chooser for this well. */
	public void activate() {
		// A well keeps one dialog; while it is showing, another click brings it to the front
		// instead of opening a second one.
		if (dialog != null && dialog.isVisible()) {
			dialog.toFront();
			return;
		}
		// Captured before the chooser is made, so Cancel goes back to the color from when the
		// dialog opened, however many changes came in between.
		final Color original = color;
		// A well whose color is null opens the chooser on black.
		chooser = new JColorChooser(color == null ? Color.black : color);
		chooser.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setColor(chooser.getColor());
			}
		});
		// The dialog is non-modal and has no OK listener; each choice is already applied as it
		// changes, so only Cancel needs to act.
		dialog = JColorChooser.createDialog(this, Messages.getString("ColorWell.DialogTitle"), false, chooser, null,
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						setColor(original);
					}
				});
		dialog.setVisible(true);
	}

	/** Closes the color chooser, if it is open, keeping the current color. */
	public void deactivate() {
		if (dialog != null) {
			// The color stays as the chooser last set it; clearing dialog makes the next activate
			// build a new chooser and dialog.
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		// A null color paints no fill, only the border.
		if (color != null) {
			g.setColor(isEnabled() ? color : getBackground());
			g.fillRect(2, 2, w - 4, h - 4);
		}
		g.setColor(isEnabled() ? Color.darkGray : Color.lightGray);
		// The border is inset 1 pixel, which leaves the outer pixel for the focus ring.
		g.drawRect(1, 1, w - 3, h - 3);
		if (hasFocus()) {
			g.setColor(new Color(0x8080ff));
			g.drawRect(0, 0, w - 1, h - 1);
		}
	}
}
