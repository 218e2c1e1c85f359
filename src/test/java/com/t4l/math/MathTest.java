/*
 * Checks the math helpers against hand-worked values: elimination on an augmented matrix, a line
 * through two points and its inverse, fraction text, a double array's round trip through text, and
 * unit conversion.
 */
package com.t4l.math;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;

import org.junit.Test;

public class MathTest {

	/** VisualTextBox finds the transform that maps three points onto three others this way. */
	@Test
	public void solveLinearEquations() {
		// Each row holds the coefficients and the right side: x+y+z=6, 2y+5z=-4, 2x+5y-z=27. The
		// solution 5, 3, -2 checks out (6-10=-4, 10+15+2=27), and it is left in the last column.
		double[][] m = { { 1, 1, 1, 6 }, { 0, 2, 5, -4 }, { 2, 5, -1, 27 } };
		Equations.solve(m, true);
		assertEquals(5, m[0][3], 1e-9);
		assertEquals(3, m[1][3], 1e-9);
		assertEquals(-2, m[2][3], 1e-9);
		try {
			// The second row is twice the first, so the system has no single solution and must be
			// refused.
			Equations.solve(new double[][] { { 1, 2, 3 }, { 2, 4, 6 } }, true);
			fail("a singular system has no single solution");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void linearFunction() {
		// The slope through (1000,3) and (2000,5) is 2/1000, so 1500 gives 3+1=4.
		LinearFunction f = new LinearFunction(1000, 3, 2000, 5);
		assertEquals(4, f.evaluate(1500), 1e-9);
		assertEquals(1500, f.evaluateInverse(4), 1e-9);
		// (0,1) and (1000,3) lie on the same line, since 3-1000*0.002=1. Equality therefore
		// compares lines, not the points given.
		assertEquals(f, new LinearFunction(0, 1, 1000, 3));
		// The expected (30,40) lies 50 from (0,0) in the same direction, ten times the 3-4-5 step.
		Point2D p = LinearFunction.extrapolate(new Point2D.Double(0, 0), new Point2D.Double(3, 4), 50);
		assertEquals(30, p.getX(), 1e-9);
		assertEquals(40, p.getY(), 1e-9);
	}

	@Test
	public void fractionsAndGuides() {
		assertEquals("1 1/2", Fraction.expressWithFraction(1.5));
		assertEquals("3/8", Fraction.expressWithFraction(0.375));
		// 2.0004 lies close enough to 2 to print as a whole number.
		assertEquals("2", Fraction.expressWithFraction(2.0004));
		// 0.123 has no nearby simple fraction and is kept as a decimal.
		assertEquals("0.123", Fraction.expressWithFraction(0.123));
		double[] d = { 1.5, 20, -3 };
		// A delta of 0 demands an exact round trip.
		assertArrayEquals(d, MiscMath.parseDoubles(MiscMath.toString(d)), 0);
		assertEquals(0, MiscMath.parseDoubles("").length);
	}

	/** An inch is 72 points, 6 picas and 25.4 millimetres at any resolution. */
	@Test
	public void unitConversion() {
		// The resolution argument of 96 must not change a conversion between physical units.
		assertEquals(72, UnitConversion.convert(1, UnitConversion.INCHES, UnitConversion.POINTS, 96), 1e-6);
		assertEquals(6, UnitConversion.convert(1, UnitConversion.INCHES, UnitConversion.PICAS, 72), 1e-6);
		assertEquals(1, UnitConversion.convert(25.4, UnitConversion.MILLIMETERS, UnitConversion.INCHES, 150), 1e-6);
	}
}
