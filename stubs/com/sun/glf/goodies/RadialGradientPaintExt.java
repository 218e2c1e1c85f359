/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.RadialGradientPaintExt: an
 * elliptical gradient filling the given bounds, from colors[0] at the center to
 * the last color at the edge, painted by java.awt.RadialGradientPaint. The
 * intervals give the positions (0 to 1) of colors 1..n-1 from center to edge.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class RadialGradientPaintExt implements Paint {
	private final Rectangle2D bounds;
	private final Color[] colors;
	private final float[] intervals;
	private final AffineTransform transform;
	private final Paint paint;

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals, AffineTransform transform) {
		this.bounds = (Rectangle2D) bounds.clone();
		this.colors = (Color[]) colors.clone();
		this.intervals = (float[]) intervals.clone();
		this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) {
			paint = colors[colors.length - 1];
		} else {
			// the unit circle, stretched onto the ellipse that the bounds enclose
			AffineTransform t = new AffineTransform(this.transform);
			t.translate(bounds.getCenterX(), bounds.getCenterY());
			t.scale(bounds.getWidth() / 2, bounds.getHeight() / 2);
			paint = new RadialGradientPaint(new Point2D.Double(0, 0), 1, new Point2D.Double(0, 0),
					GradientFractions.of(intervals, colors), this.colors, MultipleGradientPaint.CycleMethod.NO_CYCLE,
					MultipleGradientPaint.ColorSpaceType.SRGB, t);
		}
	}

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
		this(bounds, colors, intervals, null);
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public Color[] getColors() {
		return (Color[]) colors.clone();
	}

	public float[] getIntervals() {
		return (float[]) intervals.clone();
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return paint.getTransparency();
	}
}
