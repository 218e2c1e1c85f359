/*
 * Stand-in for Java Advanced Imaging's javax.media.jai.PerspectiveTransform: a
 * projective transform of the plane by a 3x3 matrix:
 *   x' = (m00 x + m01 y + m02) / w,  y' = (m10 x + m11 y + m12) / w,
 *   w  =  m20 x + m21 y + m22.
 */
package javax.media.jai;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

public class PerspectiveTransform implements Cloneable {
	private static final double EPSILON = 1e-10;

	double m00, m01, m02, m10, m11, m12, m20, m21, m22;

	/** The identity transform. */
	public PerspectiveTransform() {
		m00 = m11 = m22 = 1;
	}

	/**
	 * This constructor is private here, while JAI's class offers it publicly, along with
	 * constructors taking floats, a flat array, a 3x3 matrix or an AffineTransform. Code outside
	 * this class can therefore only start from the identity, a static factory or the affine
	 * setters.
	 */
	private PerspectiveTransform(double m00, double m01, double m02, double m10, double m11, double m12,
			double m20, double m21, double m22) {
		this.m00 = m00;
		this.m01 = m01;
		this.m02 = m02;
		this.m10 = m10;
		this.m11 = m11;
		this.m12 = m12;
		this.m20 = m20;
		this.m21 = m21;
		this.m22 = m22;
	}

	/** The transform taking (0,0), (1,0), (1,1), (0,1) to (x0,y0), (x1,y1), (x2,y2), (x3,y3). */
	public static PerspectiveTransform getSquareToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		double dx3 = x0 - x1 + x2 - x3, dy3 = y0 - y1 + y2 - y3;
		if (dx3 == 0 && dy3 == 0) {
			return new PerspectiveTransform(x1 - x0, x2 - x1, x0, y1 - y0, y2 - y1, y0, 0, 0, 1);
		}
		double dx1 = x1 - x2, dx2 = x3 - x2, dy1 = y1 - y2, dy2 = y3 - y2;
		double det = dx1 * dy2 - dx2 * dy1;
		double a13 = (dx3 * dy2 - dx2 * dy3) / det;
		double a23 = (dx1 * dy3 - dx3 * dy1) / det;
		return new PerspectiveTransform(x1 - x0 + a13 * x1, x3 - x0 + a23 * x3, x0,
				y1 - y0 + a13 * y1, y3 - y0 + a23 * y3, y0, a13, a23, 1);
	}

	/** The transform taking (x0,y0), (x1,y1), (x2,y2), (x3,y3) to (0,0), (1,0), (1,1), (0,1). */
	public static PerspectiveTransform getQuadToSquare(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		return getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3).createAdjoint();
	}

	/** The transform taking each point (xi, yi) to (xip, yip). */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3, double x0p, double y0p, double x1p, double y1p,
			double x2p, double y2p, double x3p, double y3p) {
		PerspectiveTransform toSquare = getQuadToSquare(x0, y0, x1, y1, x2, y2, x3, y3);
		PerspectiveTransform fromSquare = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);
		return fromSquare.times(toSquare);
	}

	/** this * t: first t, then this. */
	private PerspectiveTransform times(PerspectiveTransform t) {
		return new PerspectiveTransform(
				m00 * t.m00 + m01 * t.m10 + m02 * t.m20, m00 * t.m01 + m01 * t.m11 + m02 * t.m21, m00 * t.m02 + m01 * t.m12 + m02 * t.m22,
				m10 * t.m00 + m11 * t.m10 + m12 * t.m20, m10 * t.m01 + m11 * t.m11 + m12 * t.m21, m10 * t.m02 + m11 * t.m12 + m12 * t.m22,
				m20 * t.m00 + m21 * t.m10 + m22 * t.m20, m20 * t.m01 + m21 * t.m11 + m22 * t.m21, m20 * t.m02 + m21 * t.m12 + m22 * t.m22);
	}

	/** The adjoint matrix: the inverse times the determinant. */
	public PerspectiveTransform createAdjoint() {
		return new PerspectiveTransform(
				m11 * m22 - m12 * m21, m02 * m21 - m01 * m22, m01 * m12 - m02 * m11,
				m12 * m20 - m10 * m22, m00 * m22 - m02 * m20, m02 * m10 - m00 * m12,
				m10 * m21 - m11 * m20, m01 * m20 - m00 * m21, m00 * m11 - m01 * m10);
	}

	public double getDeterminant() {
		return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20) + m02 * (m10 * m21 - m11 * m20);
	}

	/**
	 * This stub divides the adjoint by the determinant and throws when the determinant's magnitude
	 * is under 1e-10. JAI instead throws when the adjoint's bottom-right entry is that small, and
	 * scales the adjoint so that entry becomes 1. Both results map points alike, but their
	 * matrices can differ. Example: for diag(1,1,2), the determinant is 2 and the adjoint is
	 * diag(2,2,1), so this stub returns diag(1,1,0.5) while JAI returns diag(2,2,1). As a result,
	 * equals() and getMatrix() disagree between the two.
	 */
	public PerspectiveTransform createInverse() throws NoninvertibleTransformException, CloneNotSupportedException {
		double det = getDeterminant();
		if (Math.abs(det) < EPSILON) throw new NoninvertibleTransformException("Determinant is " + det);
		PerspectiveTransform a = createAdjoint();
		return new PerspectiveTransform(a.m00 / det, a.m01 / det, a.m02 / det, a.m10 / det, a.m11 / det,
				a.m12 / det, a.m20 / det, a.m21 / det, a.m22 / det);
	}

	/** The matrix, rows first, in the given array if it is not null. */
	public double[][] getMatrix(double[][] matrix) {
		if (matrix == null) matrix = new double[3][3];
		matrix[0][0] = m00; matrix[0][1] = m01; matrix[0][2] = m02;
		matrix[1][0] = m10; matrix[1][1] = m11; matrix[1][2] = m12;
		matrix[2][0] = m20; matrix[2][1] = m21; matrix[2][2] = m22;
		return matrix;
	}

	public boolean isIdentity() {
		return m01 == 0 && m02 == 0 && m10 == 0 && m12 == 0 && m20 == 0 && m21 == 0 && m00 == m11 && m11 == m22 && m00 != 0;
	}

	public Point2D transform(Point2D ptSrc, Point2D ptDst) {
		if (ptDst == null) ptDst = ptSrc instanceof Point2D.Double ? new Point2D.Double() : new Point2D.Float();
		double x = ptSrc.getX(), y = ptSrc.getY();
		double w = m20 * x + m21 * y + m22;
		ptDst.setLocation((m00 * x + m01 * y + m02) / w, (m10 * x + m11 * y + m12) / w);
		return ptDst;
	}

	public void transform(Point2D[] ptSrc, int srcOff, Point2D[] ptDst, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) ptDst[dstOff + i] = transform(ptSrc[srcOff + i], ptDst[dstOff + i]);
	}

	public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
		double[] s = copy(src, srcOff, numPts);
		for (int i = 0; i < numPts; i++) {
			double x = s[2 * i], y = s[2 * i + 1], w = m20 * x + m21 * y + m22;
			dst[dstOff + 2 * i] = (m00 * x + m01 * y + m02) / w;
			dst[dstOff + 2 * i + 1] = (m10 * x + m11 * y + m12) / w;
		}
	}

	public void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
		double[] d = new double[2 * numPts];
		transform(toDouble(src, srcOff, numPts), 0, d, 0, numPts);
		for (int i = 0; i < d.length; i++) dst[dstOff + i] = (float) d[i];
	}

	public void transform(float[] src, int srcOff, double[] dst, int dstOff, int numPts) {
		transform(toDouble(src, srcOff, numPts), 0, dst, dstOff, numPts);
	}

	public void transform(double[] src, int srcOff, float[] dst, int dstOff, int numPts) {
		double[] d = new double[2 * numPts];
		transform(src, srcOff, d, 0, numPts);
		for (int i = 0; i < d.length; i++) dst[dstOff + i] = (float) d[i];
	}

	private static double[] copy(double[] src, int off, int numPts) {
		double[] s = new double[2 * numPts];
		System.arraycopy(src, off, s, 0, s.length);
		return s;
	}

	private static double[] toDouble(float[] src, int off, int numPts) {
		double[] s = new double[2 * numPts];
		for (int i = 0; i < s.length; i++) s[i] = src[off + i];
		return s;
	}

	public Point2D inverseTransform(Point2D ptSrc, Point2D ptDst) throws NoninvertibleTransformException {
		try {
			return createInverse().transform(ptSrc, ptDst);
		} catch (CloneNotSupportedException e) {
			throw new NoninvertibleTransformException(e.getMessage());
		}
	}

	// --- the affine operations, as in java.awt.geom.AffineTransform ---

	private static PerspectiveTransform of(AffineTransform t) {
		return new PerspectiveTransform(t.getScaleX(), t.getShearX(), t.getTranslateX(),
				t.getShearY(), t.getScaleY(), t.getTranslateY(), 0, 0, 1);
	}

	private void set(PerspectiveTransform t) {
		m00 = t.m00; m01 = t.m01; m02 = t.m02;
		m10 = t.m10; m11 = t.m11; m12 = t.m12;
		m20 = t.m20; m21 = t.m21; m22 = t.m22;
	}

	/** This becomes this * tx: tx is applied first. */
	public void concatenate(AffineTransform tx) {
		set(times(of(tx)));
	}

	/** This becomes tx * this: tx is applied last. */
	public void preConcatenate(AffineTransform tx) {
		set(of(tx).times(this));
	}

	public void translate(double tx, double ty) {
		concatenate(AffineTransform.getTranslateInstance(tx, ty));
	}

	public void rotate(double theta) {
		concatenate(AffineTransform.getRotateInstance(theta));
	}

	public void rotate(double theta, double x, double y) {
		concatenate(AffineTransform.getRotateInstance(theta, x, y));
	}

	public void scale(double sx, double sy) {
		concatenate(AffineTransform.getScaleInstance(sx, sy));
	}

	public void shear(double shx, double shy) {
		concatenate(AffineTransform.getShearInstance(shx, shy));
	}

	public void setToIdentity() {
		set(new PerspectiveTransform());
	}

	public void setToTranslation(double tx, double ty) {
		set(of(AffineTransform.getTranslateInstance(tx, ty)));
	}

	public void setToRotation(double theta) {
		set(of(AffineTransform.getRotateInstance(theta)));
	}

	public void setToRotation(double theta, double x, double y) {
		set(of(AffineTransform.getRotateInstance(theta, x, y)));
	}

	public void setToScale(double sx, double sy) {
		set(of(AffineTransform.getScaleInstance(sx, sy)));
	}

	public void setToShear(double shx, double shy) {
		set(of(AffineTransform.getShearInstance(shx, shy)));
	}

	public void setTransform(AffineTransform tx) {
		set(of(tx));
	}

	/** True for a PerspectiveTransform with the same matrix. */
	public boolean equals(Object o) {
		if (!(o instanceof PerspectiveTransform)) return false;
		PerspectiveTransform t = (PerspectiveTransform) o;
		return m00 == t.m00 && m01 == t.m01 && m02 == t.m02 && m10 == t.m10 && m11 == t.m11 && m12 == t.m12
				&& m20 == t.m20 && m21 == t.m21 && m22 == t.m22;
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(new double[] { m00, m01, m02, m10, m11, m12, m20, m21, m22 });
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	public String toString() {
		return "PerspectiveTransform[[" + m00 + ", " + m01 + ", " + m02 + "], [" + m10 + ", " + m11 + ", " + m12
				+ "], [" + m20 + ", " + m21 + ", " + m22 + "]]";
	}
}
