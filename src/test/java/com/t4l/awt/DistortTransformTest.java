package com.t4l.awt;

import static org.junit.Assert.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class DistortTransformTest {

	private static void assertPoint(double x, double y, Point2D p) {
		assertEquals("x of " + p, x, p.getX(), 1e-6);
		assertEquals("y of " + p, y, p.getY(), 1e-6);
	}

	/** The bounds' top edge is drawn in to its middle third; the bottom edge stays. */
	@Test
	public void distortsTheBoundsIntoATrapezoid() {
		DistortTransform t = new DistortTransform(new Rectangle2D.Double(0, 0, 300, 300));
		assertPoint(100, 0, t.transform(new Point2D.Double(0, 0), null));
		assertPoint(200, 0, t.transform(new Point2D.Double(300, 0), null));
		assertPoint(0, 300, t.transform(new Point2D.Double(0, 300), null));
		assertPoint(300, 300, t.transform(new Point2D.Double(300, 300), null));
		// a perspective, not an affine, shift: the middle of the left edge is not half way along it
		Point2D mid = t.transform(new Point2D.Double(0, 150), null);
		assertTrue(mid.toString(), Math.abs(mid.getY() - 150) > 1);
		Rectangle2D r = t.createTransformedShape(new Rectangle2D.Double(0, 0, 300, 300)).getBounds2D();
		assertEquals(300, r.getWidth(), 1e-6);
		assertEquals(300, r.getHeight(), 1e-6);
	}

	/** The inverse takes every point back. */
	@Test
	public void inverseUndoesTheDistortion() throws Exception {
		DistortTransform t = new DistortTransform(new Rectangle2D.Double(10, 20, 200, 100));
		AffineTransform inverse = t.createInverse();
		Point2D p = new Point2D.Double(57, 61);
		assertPoint(57, 61, inverse.transform(t.transform(p, null), null));
		assertPoint(57, 61, t.inverseTransform(t.transform(p, null), null));
	}

	/** Turning, scaling or moving a clone leaves the original as it was. */
	@Test
	public void cloneIsIndependentOfTheOriginal() {
		DistortTransform t = new DistortTransform(new Rectangle2D.Double(0, 0, 300, 300));
		DistortTransform copy = (DistortTransform) t.clone();
		copy.translate(50, 0);
		copy.scale(2, 2);
		assertPoint(100, 0, t.transform(new Point2D.Double(0, 0), null));
		assertPoint(300, 300, t.transform(new Point2D.Double(300, 300), null));
	}
}
