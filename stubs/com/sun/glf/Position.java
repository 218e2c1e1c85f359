/*
 * Stand-in for the glf com.sun.glf.Position: where a layer's bounds go in its
 * composition's bounds, as horizontal and vertical alignments (0 left/top,
 * 0.5 centered, 1 right/bottom).
 */
package com.sun.glf;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Position {
	private final double alignX, alignY;

	public Position(double alignX, double alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
	}

	/** The translation that moves bounds to its place in parentBounds. */
	public AffineTransform getTransform(Rectangle2D bounds, Rectangle2D parentBounds) {
		double x = parentBounds.getX() + (parentBounds.getWidth() - bounds.getWidth()) * alignX - bounds.getX();
		double y = parentBounds.getY() + (parentBounds.getHeight() - bounds.getHeight()) * alignY - bounds.getY();
		return AffineTransform.getTranslateInstance(x, y);
	}
}
