/*
 * Paints a rectangle in which each of red, green and blue is either a fixed level from zero to one
 * or a gradient along one axis of the bounds, picked by the negative direction constants. getRGB
 * maps a point to its color by normalizing it within the bounds, and getPoint runs that mapping
 * backwards, which needs one component on each axis. createContext reuses one paint context until
 * a different transform arrives.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class RGBRectanglePaint implements Paint, ColorLocator {

	/**
	 * Indicates that the specified color component increases from zero at the
	 * left edge of the bounds to one at the right edge.
	 */
	public final static float LEFT_TO_RIGHT = -1f;

	/**
	 * Indicates that the specified color component increases from zero at the
	 * right edge of the bounds to one at the left edge.
	 */
	public final static float RIGHT_TO_LEFT = -2f;

	/**
	 * Indicates that the specified color component increases from zero at the
	 * top edge of the bounds to one at the bottom edge.
	 */
	public final static float TOP_TO_BOTTOM = -3f;

	/**
	 * Indicates that the specified color component increases from zero at the
	 * bottom edge of the bounds to one at the top edge.
	 */
	public final static float BOTTOM_TO_TOP = -4f;

	/**
	 * Each component holds either a fixed level in [0,1] or one of the four negative direction
	 * constants, as checkParam enforces in the constructor.
	 */
	public final float red;
	public final float green;
	public final float blue;

	public final boolean useWebSafe;

	/**
	 * Holds a clone of the constructor's rectangle, and getBounds hands out clones, so callers
	 * cannot change the paint's area.
	 */
	protected Rectangle2D bounds;

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public RGBRectanglePaint(float red, float green, float blue, Rectangle2D bounds) {
		this(red, green, blue, bounds, false);
	}

	public RGBRectanglePaint(float red, float green, float blue, Rectangle2D bounds, boolean useWebSafe) {
		checkParam(red, "red");
		checkParam(green, "green");
		checkParam(blue, "blue");
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.bounds = (Rectangle2D) bounds.clone();
		this.useWebSafe = useWebSafe;
	}

	/**
	 * Accepts values from 0 to 1 and the four negative constants; anything else, such as 1.5 or
	 * -0.5, raises IllegalArgumentException.
	 */
	private void checkParam(float value, String name) {
		boolean error = false;
		if (value > 1) error = true;
		if (value < 0 && value != TOP_TO_BOTTOM && value != BOTTOM_TO_TOP && value != LEFT_TO_RIGHT && value != RIGHT_TO_LEFT)
			error = true;
		if (error) {
			throw new IllegalArgumentException(new StringBuffer("Illegal ").append(name).append(" value: ").append(value).append(
					".  This value should be between zero and one, ").append(
					"or it should be one of the special constants LEFT_TO_RIGHT, RIGHT_TO_LEFT, ").append(
					"TOP_TO_BOTTOM, or BOTTOM_TO_TOP.").toString());
		}

	}

	/**
	 * Cache of the last built context, paired with a copy of the transform it was built for.
	 */
	RGBRectanglePaintContext lastContext;

	AffineTransform lastUsedTransform = null;

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform t,
			RenderingHints h) {
		try {
			// The short-circuit keeps the null lastUsedTransform from being read on first use;
			// storing a copy of t means later changes the caller makes to t cannot falsely match.
			if (lastContext == null || !lastUsedTransform.equals(t)) {
				/* There is no cached context yet, or the transform changed. */
				lastUsedTransform = new AffineTransform(t);
				lastContext = new RGBRectanglePaintContext(red, green, blue, bounds, useWebSafe, t);
			}
			return lastContext;
		} catch (NoninvertibleTransformException e) {
			// A context cannot be built for a transform with no inverse, and that checked
			// exception is reported as an illegal argument.
			throw new IllegalArgumentException(new StringBuffer("transform should be invertible: ")
					.append(t.toString()).toString());
		}
	}

	public int getTransparency() {
		return java.awt.Transparency.OPAQUE;
	}

	public boolean contains(Point p) {
		return bounds.contains(p);
	}

	public Color getColor(Point p) {

		float[] f = getRGB(p);
		if (f == null) return null;
		return new Color(f[0], f[1], f[2]);
	}

	public float[] getHSB(Point p) {
		Color c = getColor(p);
		if (c == null) return null;
		return Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
	}

	public float[] getRGB(Point p) {
		if (!contains(p)) return null;
		// Normalizes the point within the bounds: with bounds x=10 and width 100, a point at x=35
		// gives 0.25, so LEFT_TO_RIGHT yields 0.25 and RIGHT_TO_LEFT yields 0.75.
		float x = (float) ((p.x - bounds.getX()) / bounds.getWidth());
		float y = (float) ((p.y - bounds.getY()) / bounds.getHeight());
		float[] rgb = new float[3];
		if (red == RIGHT_TO_LEFT) {
			rgb[0] = 1 - x;
		} else if (red == LEFT_TO_RIGHT) {
			rgb[0] = x;
		} else if (red == TOP_TO_BOTTOM) {
			rgb[0] = y;
		} else if (red == BOTTOM_TO_TOP) {
			rgb[0] = 1 - y;
		} else {
			rgb[0] = red;
		}
		if (green == RIGHT_TO_LEFT) {
			rgb[1] = 1 - x;
		} else if (green == LEFT_TO_RIGHT) {
			rgb[1] = x;
		} else if (green == TOP_TO_BOTTOM) {
			rgb[1] = y;
		} else if (green == BOTTOM_TO_TOP) {
			rgb[1] = 1 - y;
		} else {
			rgb[1] = green;
		}
		if (blue == RIGHT_TO_LEFT) {
			rgb[2] = 1 - x;
		} else if (blue == LEFT_TO_RIGHT) {
			rgb[2] = x;
		} else if (blue == TOP_TO_BOTTOM) {
			rgb[2] = y;
		} else if (blue == BOTTOM_TO_TOP) {
			rgb[2] = 1 - y;
		} else {
			rgb[2] = blue;
		}

		return rgb;
	}

	public Point getClosestPointTo(Point p) {
		if (contains(p)) return p;
		int x = p.x;
		int y = p.y;
		// Outside points are clamped inward: overflow past the left or top moves to one past that
		// edge, overflow past the right or bottom moves to the last pixel inside.
		if (x < bounds.getX()) {
			x = (int) (bounds.getX() + 1d);
		} else if (x > bounds.getX() + bounds.getWidth() - 1) {
			x = (int) (bounds.getX() + bounds.getWidth() - 1);
		}
		if (y < bounds.getY()) {
			y = (int) (bounds.getY() + 1d);
		} else if (y > bounds.getY() + bounds.getHeight() - 1) {
			y = (int) (bounds.getY() + bounds.getHeight() - 1);
		}
		return new Point(x, y);
	}

	public Point getPoint(Color c) {
		Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		return getPoint(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f, false);
	}

	public Point getPoint(float c1, float c2, float c3, boolean componentsAreHSB) {
		// HSB input is converted to an RGB Color and sent through the same RGB path.
		if (componentsAreHSB) { return getPoint(new Color(Color.HSBtoRGB(c1, c2, c3))); }
		float[] rgb = {c1, c2, c3};

		// -1 marks an axis no component sets; when two components share an axis, the later of red,
		// green and blue wins.
		float x = -1, y = -1;
		if (red == RIGHT_TO_LEFT) {
			x = 1 - rgb[0];
		} else if (red == LEFT_TO_RIGHT) {
			x = rgb[0];
		} else if (red == TOP_TO_BOTTOM) {
			y = rgb[0];
		} else if (red == BOTTOM_TO_TOP) {
			y = 1 - rgb[0];
		}
		if (green == RIGHT_TO_LEFT) {
			x = 1 - rgb[1];
		} else if (green == LEFT_TO_RIGHT) {
			x = rgb[1];
		} else if (green == TOP_TO_BOTTOM) {
			y = rgb[1];
		} else if (green == BOTTOM_TO_TOP) {
			y = 1 - rgb[1];
		}
		if (blue == RIGHT_TO_LEFT) {
			x = 1 - rgb[2];
		} else if (blue == LEFT_TO_RIGHT) {
			x = rgb[2];
		} else if (blue == TOP_TO_BOTTOM) {
			y = rgb[2];
		} else if (blue == BOTTOM_TO_TOP) {
			y = 1 - rgb[2];
		}
		if (x == -1) throw new IllegalStateException(
				"The method getPoint() does not work unless at least one of the RGB properties is "
						+ "RIGHT_TO_LEFT or LEFT_TO_RIGHT.");
		if (y == -1) throw new IllegalStateException(
				"The method getPoint() does not work unless at least one of the RGB properties is "
						+ "TOP_TO_BOTTOM or BOTTOM_TO_TOP.");

		// Maps fractions back to pixels, rounding with +0.5: an x fraction of 0.25 in bounds x=10,
		// width 100 gives (int) 35.5 = 35.
		return new Point((int) (x * bounds.getWidth() + bounds.getX() + 0.5), (int) (y * bounds.getHeight() + bounds.getY() + 0.5));
	}
}
