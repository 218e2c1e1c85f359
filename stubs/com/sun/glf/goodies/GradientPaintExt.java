/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.GradientPaintExt: a linear
 * gradient through several colors, painted by java.awt.LinearGradientPaint.
 * The intervals give the positions (0 to 1) of colors 1..n-1 along the line;
 * a cyclic gradient is reflected beyond its ends.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class GradientPaintExt implements Paint {
	private final Point2D start, end;
	private final float[] intervals;
	private final Color[] colors;
	private final boolean cyclic;
	private final AffineTransform transform;
	private final Paint paint;

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic, AffineTransform transform) {
		this.start = new Point2D.Double(start.getX(), start.getY());
		this.end = new Point2D.Double(end.getX(), end.getY());
		this.intervals = (float[]) intervals.clone();
		this.colors = (Color[]) colors.clone();
		this.cyclic = cyclic;
		this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
		if (this.start.distance(this.end) == 0) {
			paint = colors[colors.length - 1];
		} else {
			paint = new LinearGradientPaint(this.start, this.end, GradientFractions.of(intervals, colors), this.colors,
					cyclic ? MultipleGradientPaint.CycleMethod.REFLECT : MultipleGradientPaint.CycleMethod.NO_CYCLE,
					MultipleGradientPaint.ColorSpaceType.SRGB, this.transform);
		}
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors, boolean cyclic) {
		this(start, end, intervals, colors, cyclic, null);
	}

	public GradientPaintExt(Point2D start, Point2D end, float[] intervals, Color[] colors) {
		this(start, end, intervals, colors, false, null);
	}

	public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors, boolean cyclic, AffineTransform transform) {
		this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, cyclic, transform);
	}

	public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors, boolean cyclic) {
		this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, cyclic, null);
	}

	public GradientPaintExt(float x1, float y1, float x2, float y2, float[] intervals, Color[] colors) {
		this(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2), intervals, colors, false, null);
	}

	public Point2D getStart() {
		return new Point2D.Double(start.getX(), start.getY());
	}

	public Point2D getEnd() {
		return new Point2D.Double(end.getX(), end.getY());
	}

	public float[] getIntervals() {
		return (float[]) intervals.clone();
	}

	public Color[] getColors() {
		return (Color[]) colors.clone();
	}

	public boolean isCyclic() {
		return cyclic;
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
