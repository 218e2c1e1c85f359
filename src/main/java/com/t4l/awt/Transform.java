package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import javax.media.jai.PerspectiveTransform;

/**
 *  Transform wraps either an AffineTransform or a PerspectiveTransform.
 *  This allows things to work with either type of transform.
 */
public class Transform {
	/**
	 *  This saves a non-default transform for this object as an affine
	 *  transform.
	 */
	AffineTransform at = null;
	
	/**
	 *  This saves a non-default transform for this object as a perspective
	 *  transform.
	 */
	PerspectiveTransform pt = null;
	
	public Transform(AffineTransform at) {
		this.at = at;
	}
	
	/**
	 * Determines whether or not this transform is an identity transform.
	 */
	public boolean isIdentity() {
		if (at != null)
			return at.isIdentity();
		// Exactly one of at and pt is set by the constructors. With neither set, these calls fail
		// on null.
		return pt.isIdentity();
	}
	/**
	 * Returns a clone of the transform for this object.
	 */
	public Object getTransform() {
		if (at != null)
			return at.clone();
		return pt.clone();
	}

	public Transform(PerspectiveTransform pt) {
		this.pt = pt;
	}	
	/**
	 * apply transformation to point.
	 */
	public Point2D transform(Point2D src, Point2D dst) {
		if (at != null)
			return at.transform(src, dst);
		return pt.transform(src, dst);
	}
	
	/**
	 * Transforms path representing shape.
	 */
	public PathIterator transform(PathIterator pi) {
		VectorPathIterator vpi = new VectorPathIterator(pi);
		Point2D point1 = new Point2D.Double();
		Point2D point2 = new Point2D.Double();
		double[] segment = new double[6];
		// All six coordinates are mapped for every segment, including unused slots, because a
		// PathIterator segment stores at most three points.
		for (int i=0;i<vpi.getSize();++i) {
			vpi.getSegment(i, segment);
			point1.setLocation(segment[0], segment[1]);
			transform(point1, point2);
			segment[0] = point2.getX();
			segment[1] = point2.getY();
			point1.setLocation(segment[2], segment[3]);
			transform(point1, point2);
			segment[2] = point2.getX();
			segment[3] = point2.getY();
			point1.setLocation(segment[4], segment[5]);
			transform(point1, point2);
			segment[4] = point2.getX();
			segment[5] = point2.getY();
			
			vpi.setSegment(i, segment);
		}
		// The iterator is reset so the caller reads the transformed path from its first segment.
		vpi.reset();
		return vpi;
	}


	/**
	 * Returns the inverse transform for this transform.
	 */
	public Transform createInverse()
			throws NoninvertibleTransformException, CloneNotSupportedException {
		if (at != null)
				return new Transform(at.createInverse());
		return new Transform(pt.createInverse());
	}
	
	/**
	 * transform shape
	 */
	public Shape transform(Shape s) {
		if (s == null)
			throw new NullPointerException("No shape was provided.");
		// Affine transforms use the built-in shape transform. Perspective transforms map the path
		// point by point, so curves keep their control-point form rather than being truly
		// projected.
		if (at != null)
			return at.createTransformedShape(s);
		PathIterator pi = s.getPathIterator(null);
		GeneralPath gp = new GeneralPath(pi.getWindingRule());
		gp.append(transform(pi), false);
		return gp;
	}
}
