package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A Polygon2D is a more flexible implementation of java.awt.Polygon.
 * A Polygon2D should only be used if the application dictates a need for a
 * higher-precision Polygon implementation.
 *
 */
public abstract class Polygon2D implements Shape {

	/**
	 * The number of points in this polygon.
	 */
	protected int npoints = 0;

	/**
	 * Translates the contents of this shape by the specified amount.
	 * 
	 * @param dx
	 *          the amount by which to translate the x-coordinates
	 * @param dy
	 *          the amount by which to translate the y-coordinates
	 */
	public void translate(double dx, double dy) {
		// The translation is applied through transform() so subclasses keep their points and any
		// cached path in step with one code path.
		AffineTransform translation = new AffineTransform();
		translation.translate(dx, dy);
		transform(translation);
	}

	/**
	 * Lists every point as "(x, y)" in index order, for example "Polygon2D[ (0.0, 0.0)(3.0, 4.0)
	 * ]"; an empty polygon gives "Polygon2D[  ]".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("Polygon2D[ ");
		for (int i = 0; i < getPointCount(); i++) {
			Point2D p = getPoint(i);
			sb.append(new StringBuffer("(").append(p.getX()).append(", ").append(p.getY()).append(")").toString());
		}
		sb.append(" ]");
		return sb.toString();
	}

	/**
	 * Transform this Polygon2D by the given AffineTransform.
	 */
	public abstract void transform(AffineTransform t);

	/**
	 * Adds the point (x,y) to this Polygon2D.  If this Polygon2D already contains a
	 * a set of points, then the new point is appended to the end of that set.
	 * 
	 * @return the number of points contained in this Polygon2D.
	 */
	public abstract int addPoint(int x, int y);

	/**
	 * Adds the point (x,y) to this Polygon2D.  If this Polygon2D already contains a
	 * a set of points, then the new point is appended to the end of that set.
	 * 
	 * @return the number of points contained in this Polygon2D.
	 */
	public abstract int addPoint(float x, float y);

	/**
	 * Adds the point (x,y) to this Polygon2D.  If this Polygon2D already contains a
	 * a set of points, then the new point is appended to the end of that set.
	 * 
	 * @return the number of points contained in this Polygon2D.
	 */
	public abstract int addPoint(double x, double y);

	/**
	 * Adds the specified Point2D to the Polygon2D.
	 * 
	 * @return the number of points currently contained in this polygon.
	 */
	public int addPoint(Point2D p) {
		return addPoint(p.getX(), p.getY());
	}

	/**
	 * Returns the number of points contained in this Polygon2D.
	 * 
	 * @return the number of points contained.
	 */
	public int getPointCount() {
		return npoints;
	}

	/**
	 * Returns the Point2D representing the ith point.
	 * 
	 * @param index
	 *          the index of the point to return
	 */
	public Point2D getPoint(int index) {
		return getPoint(index, null);
	}

	/**
	 * Returns the specified point from this shape. The method returns the
	 * UNSCALED point, and, if the method is successful, also sets the point
	 * parameter to hold these coordinates.
	 * 
	 * @param index
	 *          the index (in this polygon2D) of the point to return.
	 * @param point
	 *          a Point2D object. If null, a Point2D object is created
	 *          automatically. This object is then populated with the coordinates
	 *          of the point, and the Point2D object is returned as a result. If
	 *          the point object is not null, then its coordinates are set to the
	 *          resulting point.
	 * @return the specified point in unscaled coordinates; the return value is
	 *         identical to the point parameter if <code>point != null</code>.
	 */
	public abstract Point2D getPoint(int index, Point2D point);

	/**
	 * Returns true or false based on whether this shape entirely contains the
	 * specified <code>Point2D</code>.
	 *
	 */
	public boolean contains(Point2D p) {
		return contains(p.getX(), p.getY());
	}

	/**
	 * Returns true or false based on whether this shape entirely contains the
	 * specified <code>Rectangle2D</code>.
	 */
	public boolean contains(Rectangle2D r) {
		return contains(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Widens the float bounds outward to whole pixels. For x = 2.3 and width 4.0, x becomes
	 * floor(2.3) = 2 and width becomes ceil(6.3) - 2 = 5, so the box spans 2..7 and covers
	 * 2.3..6.3.
	 */
	public Rectangle getBounds() {
		Rectangle2D r2 = getBounds2D();
		int x = (int) Math.floor(r2.getX());
		int y = (int) Math.floor(r2.getY());
		return new Rectangle(x, y, (int) Math.ceil(r2.getX() + r2.getWidth()) - x,
				(int) Math.ceil(r2.getY() + r2.getHeight()) - y);
	}

	/**
	 * Returns true or false based on whether this shape intersects the specified
	 * <code>Rectangle2D</code>.
	 */
	public boolean intersects(Rectangle2D r) {
		return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Flatness is ignored because a Polygon2D holds only straight segments, so flattening would
	 * not change its path.
	 */
	public PathIterator getPathIterator(AffineTransform t, double flatness) {
		return getPathIterator(t);
	}

	/**
	 * Sets a single point of an existing polygon2D.  At least one addPoint() call
	 * should be made before calling this method.  Otherwise,
	 * an <code>ArrayIndexOutOfBoundsException</code> is thrown.
	 *
	 * @param i the index of the point to set (starting at zero)
	 *
	 * @param x the new X coordinate of the point
	 * @param y the new Y coordinate of the point
	 *
	 */
	public abstract void setPoint(int i, double x, double y);

	/**
	 * Sets a single point of an existing Polygon2D.  At least one addPoint() call
	 * should be made before calling this method.  Otherwise,
	 * an <code>ArrayIndexOutOfBoundsException</code> is thrown.
	 *
	 * @param i the index of the point to set (starting at zero)
	 *
	 * @param p a Point2D object specifying the new x and y coordinates
	 *
	 */
	public void setPoint(int i, Point2D p) {
		setPoint(i, p.getX(), p.getY());
	}

	private final static int MOVETO = 0;
	private final static int LINETO = 1;
	private final static int EVEN_ODD = 0;

	/**
	 * Returns -1, 0 or 1 for which side of the segment (X1,Y1)-(X2,Y2) the point lies on, using
	 * the sign of the cross product after moving X1,Y1 to the origin.
	 */
	private static int relativeCCW(double X1, double Y1, double X2, double Y2, double PX, double PY) {
		X2 -= X1;
		Y2 -= Y1;
		PX -= X1;
		PY -= Y1;
		double ccw = PX * Y2 - PY * X2;
		if (ccw == 0.0) {
			// The point is colinear, classify based on which side of
			// the segment the point falls on. We can calculate a
			// relative value using the projection of PX,PY onto the
			// segment - a negative value indicates the point projects
			// outside of the segment in the direction of the particular
			// endpoint used as the origin for the projection.
			ccw = PX * X2 + PY * Y2;
			// A positive projection means the point lies past the start along the segment
			// direction; it is then tested again from the far end.
			if (ccw > 0.0) {
				// Reverse the projection to be relative to the original X2,Y2
				// X2 and Y2 are simply negated.
				// PX and PY need to have (X2 - X1) or (Y2 - Y1) subtracted
				// from them (based on the original values)
				// Since we really want to get a positive answer when the
				// point is "beyond (X2,Y2)", then we want to calculate
				// the inverse anyway - thus we leave X2 & Y2 negated.
				PX -= X2;
				PY -= Y2;
				ccw = PX * X2 + PY * Y2;
				// A collinear point that lies between the two endpoints is reported as 0, that is,
				// on the segment.
				if (ccw < 0.0) {
					ccw = 0.0;
				}
			}
		}
		return (ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0);
	}

	/**
	 * Two segments intersect when each one's endpoints are not strictly on the same side of the
	 * other; touching or collinear overlap counts as intersecting because the products may be
	 * zero.
	 */
	private static boolean linesIntersect(double x1, double y1, double x2, double y2, double x3, double y3, double x4,
			double y4) {
		return ((relativeCCW(x1, y1, x2, y2, x3, y3) * relativeCCW(x1, y1, x2, y2, x4, y4) <= 0) && (relativeCCW(x3, y3, x4, y4, x1, y1)
				* relativeCCW(x3, y3, x4, y4, x2, y2) <= 0));
	}

	/**
	 * Resets this Polygon2D object to an empty polygon2D by discarding its points.
	 */
	public void reset() {
		npoints = 0;
	}

	/**
	 * Returns <code>true</code> if the path has fewer than two points.
	 * 
	 */

	public boolean isEmpty() {
		// Fewer than two points encloses no area and draws no segment, so such a polygon is
		// treated as empty.
		if (npoints < 2)
			return true;
		return false;
	}

	/**
	 * Appends the geometry of the specified <code>Shape</code> object to the
	 * path, possibly connecting the new geometry to the existing geometry. Note
	 * that this is somewhat different from the same method in GeneralPath, since
	 * a Polygon2D may contain only line segments.
	 * 
	 */
	public void append(Shape s) {
		append(s, new AffineTransform(), 0.5f);
	}

	public void append(Shape s, float flatness) {
		append(s, new AffineTransform(), flatness);
	}

	/**
	 * Every segment contributes only its first coordinate pair. A flattened iterator yields only
	 * moves, lines and closes, so this keeps each vertex. A close segment adds whatever
	 * coordinates are left in the buffer from the previous segment.
	 */
	public void append(Shape s, AffineTransform at, float flatness) {
		PathIterator p = s.getPathIterator(at, flatness);
		float[] f = new float[6];

		while (!p.isDone()) {
			p.currentSegment(f);
			addPoint(f[0], f[1]);
			p.next();
		}
	}

	/**
	 * Stores points in parallel float arrays that grow by doubling, keeps running extents for the
	 * bounds, and lazily rebuilds a GeneralPath for the hit tests.
	 */
	public static class Float extends com.t4l.awt.Polygon2D {
		/**
		 * The minimum x value of all points added to this polygon2D.
		 */
		protected float left;

		/**
		 * The minimum y value of all points added to this polygon2D.
		 */

		protected float top;
		/**
		 * The max y value of all points added to this polygon2D.
		 */

		protected float bottom;

		/**
		 * The max x value of all points added to this polygon2D.
		 */
		protected float right;

		/**
		 * An array of all the X coordinates of the points in this polygon2D.
		 */
		float xpoints[] = new float[4];

		/**
		 * An array of all the Y coordinates of the points in this polygon2D.
		 */
		float ypoints[] = new float[4];

		/**
		 * Set whenever points change so that getGeneralPath() rebuilds cachedPath before it is
		 * next used.
		 */
		boolean cachedPathExpired = true;
		GeneralPath cachedPath = new GeneralPath();

		/**
		 * Transform this Polygon2D by the given AffineTransform.
		 */
		public synchronized void transform(AffineTransform t) {
			// getMatrix fills the flat matrix in the order m00, m10, m01, m11, m02, m12, which is
			// why the indices below are not sequential.
			double[] d = new double[6];
			t.getMatrix(d);
			double m00 = d[0];
			double m01 = d[2];
			double m02 = d[4];
			double m10 = d[1];
			double m11 = d[3];
			double m12 = d[5];
			for (int i = 0; i < npoints; i++) {
				double x = xpoints[i];
				double y = ypoints[i];
				xpoints[i] = (float) (m00 * x + m01 * y + m02);
				ypoints[i] = (float) (m10 * x + m11 * y + m12);
				if (i == 0 || xpoints[i] < left) left = xpoints[i];
				if (i == 0 || xpoints[i] > right) right = xpoints[i];
				if (i == 0 || ypoints[i] < top) top = ypoints[i];
				if (i == 0 || ypoints[i] > bottom) bottom = ypoints[i];
			}
			// The cached path is transformed in place as well. The left, top, right and bottom
			// extents are recomputed above from the transformed points.
			cachedPath.transform(t);
		}

		public synchronized boolean contains(double x, double y, double width, double height) {
			getGeneralPath();
			return cachedPath.contains(x, y, width, height);
		}

		/**
		 * Rebuilds the path as a moveTo on point 0, lineTo through the rest, then closePath, but
		 * only when the cache has expired. The flag is never cleared in this method, so every call
		 * with expired data rebuilds it again.
		 */
		public synchronized GeneralPath getGeneralPath() {
			if (cachedPathExpired) {
				cachedPath.reset();
				for (int i = 0; i < npoints; i++) {
					if (i == 0) {
						cachedPath.moveTo(xpoints[0], ypoints[0]);
					} else {
						cachedPath.lineTo(xpoints[i], ypoints[i]);
					}
				}
				// An empty polygon still gets a moveTo so that closePath has a current point to
				// close.
				if (npoints == 0) {
					// make sure to add at least one single point
					cachedPath.moveTo(0f, 0f);
				}
				cachedPath.closePath();
			}
			return cachedPath;
		}

		public synchronized boolean contains(double x, double y) {
			getGeneralPath();
			return cachedPath.contains(x, y);
		}

		/**
		 * Returns the high precision bounding box of the Shape.
		 * 
		 * @return a Rectangle2D that precisely bounds the Shape.
		 */
		public synchronized Rectangle2D getBounds2D() {
			// Built from the running extents, which grow as points are added or moved and are
			// recomputed by transform(); reset() leaves them as they were.
			return new Rectangle2D.Float(left, top, right - left, bottom - top);
		}

		/**
		 * The three checks apply in the order negative index, empty polygon, then index too high,
		 * so each case gets its own message.
		 */
		public synchronized void setPoint(int index, double x, double y) {
			if (index < 0) {
				throw new ArrayIndexOutOfBoundsException(
						new StringBuffer("The index provided (").append(index)
								.append(") must refer to an index in this polygon; it cannot be negative.").toString());
			}

			if (npoints == 0) {
				throw new ArrayIndexOutOfBoundsException(
						"There are no points in this polygon.  To add a point, call addPoint(x,y)." + "  The "
								+ "setPoint() method is only for changing points.");
			}

			if (index >= npoints)
				throw new ArrayIndexOutOfBoundsException(
						new StringBuffer("Illegal attempt to access a point in this polygon.  There are ").append(npoints).append(
								" points, so the index (").append(index).append(") should be between [0,").append(npoints - 1).append(
								"]").toString());

			xpoints[index] = (float) x;
			ypoints[index] = (float) y;
			if (xpoints[index] < left) left = xpoints[index];
			if (xpoints[index] > right) right = xpoints[index];
			if (ypoints[index] < top) top = ypoints[index];
			if (ypoints[index] > bottom) bottom = ypoints[index];
			cachedPathExpired = true;
		}

		public synchronized boolean intersects(double x, double y, double width, double height) {
			getGeneralPath();
			return cachedPath.intersects(x, y, width, height);
		}

		public synchronized PathIterator getPathIterator(AffineTransform t) {
			getGeneralPath();
			return cachedPath.getPathIterator(t);
		}

		/**
		 * Adds the point (x,y) to this polygon.  If this polygon already contains a set of
		 * points, then the new point is appended to the end of that set.
		 *
		 * @return the number of points contained in this polygon.
		 */
		public synchronized int addPoint(int x, int y) {
			return addPoint((float) x, (float) y);
		}

		/**
		 * Adds the point (x,y) to this polygon.  If this polygon already contains a set of
		 * points, then the new point is appended to the end of that set.
		 *
		 * @return the number of points contained in this polygon.
		 */
		public synchronized int addPoint(float x, float y) {
			// The first point sets all four extents. Otherwise the stale extents left over from
			// before a reset() would leak into the bounds.
			if (npoints == 0) {
				// if this is first point, then update all the extents
				left = x;
				right = x;
				top = y;
				bottom = y;
			} else {
				// points remain.  Update extents as necessary.
				if (x < left) {
					left = x;
				}
				if (x > right) {
					right = x;
				}
				if (y < top) {
					top = y;
				}
				if (y > bottom) {
					bottom = y;
				}
			}
			// The arrays double when full, for example 4, 8, 16, so adding points takes amortized
			// constant time.
			if (xpoints.length == npoints) {
				// need to expand arrays for accomidate addition
				float newx[] = new float[xpoints.length * 2];
				float newy[] = new float[ypoints.length * 2];
				System.arraycopy(xpoints, 0, newx, 0, xpoints.length);
				System.arraycopy(ypoints, 0, newy, 0, ypoints.length);
				xpoints = newx;
				ypoints = newy;
			}
			xpoints[npoints] = x;
			ypoints[npoints] = y;
			npoints++;
			cachedPathExpired = true;
			return npoints;
		}

		/**
		 * Returns the specified point from this shape. The method returns the
		 * UNSCALED point, and, if the method is successful, also sets the point
		 * parameter to hold these coordinates.
		 * 
		 * @param index
		 *          the index (in this polygon2D) of the point to return.
		 * @param point
		 *          a Point2D object. If null, a Point2D object is created
		 *          automatically. This object is then populated with the coordinates
		 *          of the point, and the Point2D object is returned as a result. If
		 *          the point object is not null, then its coordinates are set to the
		 *          resulting point.
		 * @return the specified point in unscaled coordinates; the return value is
		 *         identical to the point parameter if <code>point != null</code>.
		 */
		public synchronized Point2D getPoint(int index, Point2D point) {
			if (point == null) {
				point = new Point2D.Float();
			}
			// There is no range check here. An index past the array length throws, and an index
			// between npoints and the capacity returns leftover data.
			point.setLocation(xpoints[index], ypoints[index]);
			return point;
		}

		public synchronized int addPoint(double x, double y) {
			return addPoint((float) x, (float) y);
		}
	}
}
