/*
 * A focusable Swing dial that holds an angle in radians, kept within [0, 2*pi), and a displacement
 * from 0 to 1, set by mouse presses and drags, the arrow keys or the public setters. Mouse and key
 * input go through pointTo and userChange, which normalize the angle, repaint, and tell the change
 * listeners and then the action listeners. The public setters tell only the change listeners.
 * Painting reads the same fields and getRadius, so the drawn handle sits where pointTo placed it.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * A dial for picking an angle (in radians, measured clockwise on the screen from
 * the right) and, optionally, a displacement from the centre (from 0 to 1).
 * <P>The user presses or drags in the dial, or uses the arrow keys.
 * Change listeners hear every change; action listeners hear changes the user made.
 */
public class AnglePanel extends JComponent {
	private static final long serialVersionUID = 1L;

	float angle = 0;
	float displacement = 1;
	boolean editingDisplacement;
	boolean paintingTicks;
	boolean snapping;
	Vector changeListeners = new Vector();
	Vector actionListeners = new Vector();

	public AnglePanel() {
		this(false);
	}

	/** @param editingDisplacement whether the user also sets the displacement. */
	public AnglePanel(boolean editingDisplacement) {
		this(editingDisplacement, true, false);
	}

	/**
	 * @param editingDisplacement whether the user also sets the displacement.
	 * @param paintingTicks whether ticks mark every 45 degrees.
	 * @param snapping whether the angle snaps to multiples of 15 degrees.
	 */
	public AnglePanel(boolean editingDisplacement, boolean paintingTicks, boolean snapping) {
		this.editingDisplacement = editingDisplacement;
		this.paintingTicks = paintingTicks;
		this.snapping = snapping;
		setFocusable(true);
		setPreferredSize(new Dimension(40, 40));
		MouseInputAdapter mouseListener = new MouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				if (!isEnabled()) return;
				requestFocus();
				pointTo(e.getX(), e.getY());
			}

			public void mouseDragged(MouseEvent e) {
				if (!isEnabled()) return;
				pointTo(e.getX(), e.getY());
			}
		};
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!isEnabled()) return;
				// Each key press moves the angle one degree, or 15 degrees when snapping. Stepping
				// left from 0 gives 0 minus one degree, which normalize wraps to 359 degrees.
				float step = (float) Math.toRadians(snapping ? 15 : 1);
				int code = e.getKeyCode();
				if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_DOWN) {
					userChange(angle - step, displacement);
				} else if (code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP) {
					userChange(angle + step, displacement);
				}
			}
		});
	}

	/**
	 * Gets the angle from the press with atan2 around the centre. Screen y grows downward, so a
	 * point straight below the centre gives pi/2. With snapping, the angle rounds to the nearest
	 * 15 degrees: 20 degrees becomes 15, and 23 becomes 30. The displacement changes only while it
	 * is being edited. It is the distance from the centre over the radius, capped at 1, so a press
	 * 30 pixels out on a dial of radius 17 gives 1.
	 */
	void pointTo(int x, int y) {
		double r = getRadius();
		double dx = x - getWidth() / 2.0;
		double dy = y - getHeight() / 2.0;
		// The exact centre has no direction, so a press there changes nothing.
		if (dx == 0 && dy == 0) return;
		float a = (float) Math.atan2(dy, dx);
		if (snapping) {
			double s = Math.toRadians(15);
			a = (float) (Math.round(a / s) * s);
		}
		float d = displacement;
		if (editingDisplacement)
			d = (float) Math.min(1, Math.sqrt(dx * dx + dy * dy) / r);
		userChange(a, d);
	}

	void userChange(float a, float d) {
		// Listeners hear nothing when neither the angle nor the displacement moves.
		if (a == angle && d == displacement) return;
		angle = normalize(a);
		displacement = d;
		repaint();
		fireChangeListeners();
		fireActionListeners();
	}

	/** Brings an angle into the range [0, 2*pi). */
	static float normalize(float a) {
		// Java's % keeps the sign of the dividend, so -pi/2 stays -pi/2 here, and the addition
		// below makes it 3*pi/2.
		double twoPi = 2 * Math.PI;
		double b = a % twoPi;
		if (b < 0) b += twoPi;
		return (float) b;
	}

	double getRadius() {
		// Half the shorter side less 3 pixels, which leaves room for the focus ring drawn 1 pixel
		// outside the circle. A 40 by 40 panel gives 17. The floor of 1 keeps pointTo's division
		// by a positive number.
		return Math.max(1, Math.min(getWidth(), getHeight()) / 2.0 - 3);
	}

	public float getAngle() {
		return angle;
	}

	/**
	 * Changes made in code tell only the change listeners, never the action listeners, so they are
	 * not reported as the user's edits.
	 */
	public void setAngle(float f) {
		f = normalize(f);
		if (f == angle) return;
		angle = f;
		repaint();
		fireChangeListeners();
	}

	public float getDisplacement() {
		return displacement;
	}

	public void setDisplacement(float f) {
		// Clamped to [0, 1], as pointTo caps mouse input at 1, so the handle is never drawn
		// outside the circle.
		f = Math.max(0, Math.min(1, f));
		if (f == displacement) return;
		displacement = f;
		repaint();
		fireChangeListeners();
	}

	public void setEditingDisplacement(boolean b) {
		editingDisplacement = b;
		repaint();
	}

	public void setPaintingTicks(boolean b) {
		paintingTicks = b;
		repaint();
	}

	public void addChangeListener(ChangeListener l) {
		// Adding the same listener twice has no effect, so each listener hears each change once.
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void addActionListener(ActionListener l) {
		if (!actionListeners.contains(l)) actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are copied to an array first, so one that adds or removes listeners while it
		// is told does not disturb this loop.
		Object[] array = changeListeners.toArray();
		for (int a = 0; a < array.length; a++)
			((ChangeListener) array[a]).stateChanged(e);
	}

	protected void fireActionListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "angle");
		Object[] array = actionListeners.toArray();
		for (int a = 0; a < array.length; a++)
			((ActionListener) array[a]).actionPerformed(e);
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double r = getRadius();
		double cx = getWidth() / 2.0;
		double cy = getHeight() / 2.0;
		Ellipse2D circle = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
		g.setColor(isEnabled() ? Color.white : getBackground());
		g.fill(circle);
		Color ink = isEnabled() ? Color.black : Color.gray;
		g.setColor(ink);
		g.draw(circle);
		if (paintingTicks) {
			// Eight ticks, 45 degrees apart, each running from 0.8 of the radius out to the rim.
			for (int a = 0; a < 8; a++) {
				double t = a * Math.PI / 4;
				g.draw(new Line2D.Double(cx + 0.8 * r * Math.cos(t), cy + 0.8 * r * Math.sin(t),
						cx + r * Math.cos(t), cy + r * Math.sin(t)));
			}
		}
		// Unless the displacement is being edited, the handle sits on the rim whatever the stored
		// displacement.
		double d = editingDisplacement ? displacement * r : r;
		double x = cx + d * Math.cos(angle);
		double y = cy + d * Math.sin(angle);
		g.draw(new Line2D.Double(cx, cy, x, y));
		g.fill(new Ellipse2D.Double(x - 2.5, y - 2.5, 5, 5));
		if (hasFocus()) {
			g.setColor(new Color(0x8080ff));
			g.draw(new Ellipse2D.Double(cx - r - 1, cy - r - 1, 2 * r + 2, 2 * r + 2));
		}
		g.dispose();
	}
}
