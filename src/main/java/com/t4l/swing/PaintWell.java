package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

/**
 * A well that shows a paint: a color, or (if it supports paints) a gradient
 * or texture. Clicking it opens a color chooser; a chosen color replaces the paint.
 * <P>Action listeners hear every change of paint.
 */
public class PaintWell extends ColorWell {
	private static final long serialVersionUID = 1L;

	Paint paint;
	boolean supportsPaints;

	/** @param supportsPaints whether the well shows paints other than plain colors. */
	public PaintWell(Paint paint, boolean supportsPaints) {
		// ColorWell needs a color, so a paint that is not a Color starts it on black while the
		// paint field keeps the real fill.
		super(paint instanceof Color ? (Color) paint : Color.black);
		this.paint = paint;
		this.supportsPaints = supportsPaints;
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint p) {
		// A Color goes through setColor(), which stores it as the paint and sets the color
		// ColorWell shows.
		if (p instanceof Color) {
			paint = p;
			setColor((Color) p);
		} else if (p == null ? paint != null : !p.equals(paint)) {
			// Only a different non-Color paint repaints and notifies; null counts as different
			// only when the current paint is not null.
			paint = p;
			repaint();
			fireActionListeners();
		}
	}

	public void setColor(Color c) {
		paint = c;
		super.setColor(c);
	}

	public boolean isSupportingPaints() {
		return supportsPaints;
	}

	public void setSupportsPaints(boolean b) {
		supportsPaints = b;
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		// Colors, a null paint and a disabled well all keep ColorWell's own painting.
		if (paint instanceof Color || paint == null || !isEnabled()) {
			super.paintComponent(g0);
			return;
		}
		Graphics2D g = (Graphics2D) g0.create();
		int w = getWidth(), h = getHeight();
		// a paint the well does not support shows as a plain grey swatch
		g.setPaint(supportsPaints ? paint : Color.gray);
		// The swatch is 2 pixels inside, its outline 1 pixel inside, and the outer ring is kept
		// for the focus line, e.g. width 20 fills x 2 to 17, outlines 1 to 18 and focuses 0 to 19.
		g.fillRect(2, 2, w - 4, h - 4);
		g.setColor(Color.darkGray);
		g.drawRect(1, 1, w - 3, h - 3);
		if (hasFocus()) {
			g.setColor(new Color(0x8080ff));
			g.drawRect(0, 0, w - 1, h - 1);
		}
		g.dispose();
	}
}
