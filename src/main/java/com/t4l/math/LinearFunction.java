package com.t4l.math;

import java.awt.geom.Point2D;

/**
 * The line through two points (x1, y1) and (x2, y2): y = slope * x + intercept.
 */
public class LinearFunction {
	public final double slope;
	public final double intercept;

	public LinearFunction(double x1, double y1, double x2, double y2) {
		// If x1 equals x2, the double division does not throw. The slope becomes infinite or NaN,
		// and the intercept follows it.
		slope = (y2 - y1) / (x2 - x1);
		intercept = y1 - slope * x1;
	}

	public double evaluate(double x) {
		return slope * x + intercept;
	}

	/** Returns the x for which this function gives y. */
	public double evaluateInverse(double y) {
		// A slope of 0 gives an infinite or NaN x rather than an exception.
		return (y - intercept) / slope;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof LinearFunction)) return false;
		LinearFunction f = (LinearFunction) obj;
		return f.slope == slope && f.intercept == intercept;
	}

	public int hashCode() {
		return Double.valueOf(slope).hashCode() ^ Double.valueOf(intercept).hashCode();
	}

	public String toString() {
		return "LinearFunction[ y = " + slope + "*x + " + intercept + " ]";
	}

	/**
	 * Returns the point on the line from <code>p1</code> through <code>p2</code> that lies
	 * <code>distance</code> from <code>p1</code> (behind <code>p1</code> if negative).
	 */
	public static Point2D extrapolate(Point2D p1, Point2D p2, double distance) {
		double d = p1.distance(p2);
		// Points that coincide have no direction, so the offset falls back to the positive x axis.
		// For example, p1 (0,0), p2 (3,4) and distance 10 give (6,8).
		double dx = (d == 0) ? distance : (p2.getX() - p1.getX()) / d * distance;
		double dy = (d == 0) ? 0 : (p2.getY() - p1.getY()) / d * distance;
		return new Point2D.Double(p1.getX() + dx, p1.getY() + dy);
	}
}
