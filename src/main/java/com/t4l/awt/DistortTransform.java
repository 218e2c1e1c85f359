package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.media.jai.PerspectiveTransform;

/**
 * An AffineTransform that delegates most of its work to a
 * PerspectiveTransform, which allows a perspective shift.
 *
 * You may create the transform either by passing in a
 * PerspectiveTransform, or by passing this component's constructor
 * a Rectangle2D.  When the Rectangle2D contructor is used, the
 * rectangle is mapped to a quad whose top edge is narrowed to the
 * middle third of the rectangle.
 *
 * Some methods (the delta transforms and the array inverse transform)
 * use the plain AffineTransform implementation and ignore the
 * perspective.
 *
 */
public class DistortTransform extends AffineTransform {
    /**
     * All state lives here. The inherited AffineTransform fields stay identity, so methods that
     * reach super act as an identity transform.
     */
    final PerspectiveTransform transform;

    /**
     * Construct a DistortTransform whose "inside" is as big as
     * that rectangle.
     *
     */
    public DistortTransform(Rectangle2D bounds) {
        double minX = bounds.getX();
        double maxX = bounds.getX() + bounds.getWidth();

        double minY = bounds.getY();
        double maxY = bounds.getY() + bounds.getHeight();


        // Maps the rectangle's corners onto a quad whose top edge runs from one third to two
        // thirds of the width. With x from 0 to 300, the top becomes 100..200 while the bottom
        // stays 0..300.
        transform = PerspectiveTransform.getQuadToQuad(minX, minY, maxX, minY,
                minX, maxY, maxX, maxY, minX * 2.0 / 3.0 + maxX * 1.0 / 3.0,
                minY, minX * 1.0 / 3.0 + maxX * 2.0 / 3.0, minY, minX, maxY,
                maxX, maxY);
        return;
    }

    /**
     * Construct a DistortTransform based on a pre-calculated
     * PerspectiveTransform.
     *
     */
    public DistortTransform(PerspectiveTransform t) {
        this.transform = t;
    }


    /**
     * Clone this DistortTransform.
     *
     */
    public Object clone() {
        return new DistortTransform((PerspectiveTransform) transform.clone());
    }

    /**
     * Concatenate an AffineTransform to this transform.
     *
     */
    public void concatenate(AffineTransform t) {
        transform.concatenate(t);
    }

    /**
     * Create an inverse of this transform.
     *
     */
    public AffineTransform createInverse() throws NoninvertibleTransformException {
        try {

            PerspectiveTransform t2 = transform.createInverse();
            return new DistortTransform(t2);
        } catch (Exception e) {
            throw new NoninvertibleTransformException(e.getMessage());
        }
    }

    /**
     * Produce a distorted version of any shape that is passed to us
     * through this function.  Curves are flattened first.
     *
     */
    public Shape createTransformedShape(Shape s) {

        GeneralPath path = new GeneralPath();
        // A flatness of 1.0 turns curves into line segments, so only MOVETO, LINETO and CLOSE
        // appear and each point can be projected.
        PathIterator iterator = s.getPathIterator(null, 1.0);

        float coords[] = new float[6];
        float newCoords[] = new float[6];

        while (iterator.isDone() == false) {
            int type = iterator.currentSegment(coords);

            if (type == PathIterator.SEG_MOVETO) {

                transform.transform(coords, 0, newCoords, 0, 1);
                path.moveTo(newCoords[0], newCoords[1]);

            } else if (type == PathIterator.SEG_LINETO) {

                transform.transform(coords, 0, newCoords, 0, 1);
                path.lineTo(newCoords[0], newCoords[1]);

            } else if (type == PathIterator.SEG_CLOSE) {
                path.closePath();
            }

            iterator.next();
        }

        return path;
    }

    /**
     * Transform just the deltas that are in these points.  This uses
     * the AffineTransform implementation and does not apply the
     * perspective transform.
     *
     */
    public void deltaTransform(double[] src, int srcOff,
            double[] dst, int dstOff,
            int numPts) {
        System.err.println("deltaTransform 1 called");
        // Goes through the inherited identity fields, so these methods return the deltas
        // unchanged.
        super.deltaTransform(src, srcOff, dst, dstOff, numPts);
        return;
    }

    /**
     * Transform just the deltas that are represented by a single point.
     * This uses the AffineTransform implementation and does not apply
     * the perspective transform.
     *
     */
    public Point2D deltaTransform(Point2D ptSrc, Point2D ptDst) {
        System.err.println("deltaTransform 2 called");
        return super.deltaTransform(ptSrc, ptDst);
    }

    /**
     * True iff the object is a DistortTransform with an equal
     * PerspectiveTransform.
     *
     */
    public boolean equals(Object obj) {
        if (obj instanceof DistortTransform == false) return false;

        DistortTransform dt = (DistortTransform) obj;
        return dt.transform.equals(transform);
    }

    /**
     * Return the determinant of the internal PerspectiveTransform.
     *
     */
    public double getDeterminant() {
        return transform.getDeterminant();
    }

    /**
     * Fill the array with the affine part of the PerspectiveTransform's
     * matrix, in AffineTransform order.
     *
     */
    public void getMatrix(double matrix[]) {
        // A newly allocated array is never seen by the caller, so a null argument has no effect.
        if (matrix == null)
            matrix = new double[6];

        // The 3x3 matrix is read row-major. The perspective row m[2] is dropped, so the values
        // describe only the affine part.
        double m[][] = transform.getMatrix((double[][]) null);
        // Length 4 skips the translation. Any other length must hold at least 6 values.
        if (matrix.length == 4) {
            matrix[0] = m[0][0];
            matrix[1] = m[1][0];
            matrix[2] = m[0][1];
            matrix[3] = m[1][1];
        } else {
            matrix[0] = m[0][0];
            matrix[1] = m[1][0];
            matrix[2] = m[0][1];
            matrix[3] = m[1][1];
            matrix[4] = m[0][2];
            matrix[5] = m[1][2];
        }


        return;
    }

    /**
     * Return the X scale element of the affine part of the matrix.
     *
     */
    public double getScaleX() {
        double d[] = new double[6];
        getMatrix(d);
        return d[0];
    }

    /**
     * Return the Y scale element of the affine part of the matrix.
     *
     */
    public double getScaleY() {
        double d[] = new double[6];
        getMatrix(d);
        return d[3];
    }

    /**
     * Return the X shear element of the affine part of the matrix.
     *
     */
    public double getShearX() {
        double d[] = new double[6];
        getMatrix(d);
        return d[2];
    }

    /**
     * Return the Y shear element of the affine part of the matrix.
     *
     */
    public double getShearY() {
        double d[] = new double[6];
        getMatrix(d);
        return d[1];
    }

    /**
     * From the translate X value of the base matrix.
     *
     */
    public double getTranslateX() {
        double d[] = new double[6];
        getMatrix(d);
        return d[4];
    }

    /**
     * From the translate Y value of the base matrix.
     *
     */
    public double getTranslateY() {
        double d[] = new double[6];
        getMatrix(d);
        return d[5];
    }

    /**
     * Always reports a general transform.
     *
     */
    public int getType() {
        // The perspective cannot be classified by the AffineTransform type flags.
        return TYPE_GENERAL_TRANSFORM;
    }

    /**
     * Get the hashcode from our transform.
     *
     */
    public int hashCode() {
        return transform.hashCode();
    }

    /**
     * Inverse transform using the AffineTransform implementation.
     *
     */
    public void inverseTransform(double[] src, int srcOff,
            double[] dst, int dstOff,
            int numPts) throws NoninvertibleTransformException {
        // Uses the inherited identity fields, so this copies points as they are and does not
        // invert the perspective.
        super.inverseTransform(src, srcOff, dst, dstOff, numPts);
        return;
    }

    /**
     * Inverse transform a point through the PerspectiveTransform.
     *
     */
    public Point2D inverseTransform(Point2D ptSrc, Point2D ptDst) throws NoninvertibleTransformException {
        return transform.inverseTransform(ptSrc, ptDst);
    }

    /**
     * Return true if the transform is an identity (represents no transform).
     *
     */
    public boolean isIdentity() {
        return transform.isIdentity();
    }

    /**
     * Pre-concatenates an AffineTransform to this transform.
     *
     */
    public void preConcatenate(AffineTransform tx) {
        transform.preConcatenate(tx);
        return;
    }

    /**
     * Rotate by an angle around the given anchor point.
     *
     */
    public void rotate(double theta, double xform, double yform) {
        transform.rotate(theta, xform, yform);
        return;
    }

    /**
     * Rotate the transform by a certain theta.
     *
     */
    public void rotate(double theta) {
        transform.rotate(theta);
        return;
    }

    /**
     * Scale the transform by a certain x and y factor.
     *
     */
    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
        return;
    }

    /**
     * Set the transform to the identity transformation.
     *
     */
    public void setToIdentity() {
        transform.setToIdentity();
        return;
    }

    /**
     * Set the transform to a rotation by the angle around the
     * anchor point x, y.
     *
     */
    public void setToRotation(double angle, double x, double y) {
        transform.setToRotation(angle, x, y);
        return;
    }

    /**
     * Set the transform to a rotation by the angle.
     *
     */
    public void setToRotation(double angle) {
        transform.setToRotation(angle);
        return;
    }

    /**
     * Set the transform to a scale by sx and sy.
     *
     */
    public void setToScale(double sx, double sy) {
        transform.setToScale(sx, sy);
        return;
    }

    /**
     * Set the transform by shx and shy and set it on the transform.
     *
     */
    public void setToShear(double shx, double shy) {
        transform.setToShear(shx, shy);
        return;
    }

    /**
     * Set transformed as pertains translation.
     *
     */
    public void setToTranslation(double tx, double ty) {
        transform.setToTranslation(tx, ty);
        return;
    }

    /**
     * At this top layer, reach down and set the transform value on
     * the sub-underlying transform.
     *
     */
    public void setTransform(AffineTransform t) {
        transform.setTransform(t);
        return;
    }

    /**
     * Set the transform value from parameters.
     *
     */
    public void setTransform(double m00, double m10,
            double m01, double m11,
            double m02, double m12) {
        setTransform(new AffineTransform(m00, m10, m01, m11,
                m02, m12));

    }

    /**
     * Do the shearing on the transform.
     *
     */
    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
        return;
    }

    /**
     * Get a string representation of the transform.
     *
     */
    public String toString() {
        return new StringBuffer("DistortTransform[ transform=").append(transform).append("]").toString();
    }

    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public void transform(double[] src, int srcOff,
            double[] dst, int dstOff, int numPts) {
        transform.transform(src, srcOff, dst, dstOff, numPts);
        return;
    }


    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public void transform(double[] src, int srcOff,
            float[] dst, int dstOff, int numPts) {
        transform.transform(src, srcOff, dst, dstOff, numPts);
        return;
    }


    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public void transform(float[] src, int srcOff,
            double[] dst, int dstOff, int numPts) {
        transform.transform(src, srcOff, dst, dstOff, numPts);
        return;
    }


    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public void transform(float[] src, int srcOff,
            float[] dst, int dstOff, int numPts) {
        transform.transform(src, srcOff, dst, dstOff, numPts);
        return;
    }


    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public Point2D transform(Point2D ptSrc, Point2D ptDst) {
        return transform.transform(ptSrc, ptDst);
    }

    /**
     * Take the transform methods from the sub-transform.
     *
     */
    public void transform(Point2D[] ptSrc, int srcOff,
            Point2D[] ptDst, int dstOff,
            int numPts) {
        transform.transform(ptSrc, srcOff, ptDst, dstOff, numPts);
        return;
    }

    /**
     * Call through to the sub-transform and do a translate
     * operation with tx and ty.
     *
     */
    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
        return;
    }

}
