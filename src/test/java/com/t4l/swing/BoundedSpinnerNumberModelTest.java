/*
 * Checks that the spinner model clamps steps and set values to its bounds instead of refusing
 * them.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoundedSpinnerNumberModelTest {

	@Test
	public void stepsStopAtTheBoundsInsteadOfStaying() {
		BoundedSpinnerNumberModel m = new BoundedSpinnerNumberModel(9.5, 0, 10, 1);
		// 9.5 plus a step of 1 would be 10.5, so the next value is the bound 10 itself.
		assertEquals(10.0, ((Number) m.getNextValue()).doubleValue(), 0);
		m.setValue(m.getNextValue());
		// Already at the maximum, the next value is still 10 rather than null.
		assertEquals(10.0, ((Number) m.getNextValue()).doubleValue(), 0);
		m.setValue(new Double(0.4));
		// 0.4 minus 1 is -0.6, which is clamped to the minimum 0.
		assertEquals(0.0, ((Number) m.getPreviousValue()).doubleValue(), 0);
	}

	@Test
	public void valuesOutsideTheBoundsMoveToTheNearestBound() {
		BoundedSpinnerNumberModel m = new BoundedSpinnerNumberModel(5, 0, 10, 1);
		m.setValue(new Double(25));
		assertEquals(10.0, m.getNumber().doubleValue(), 0);
		m.setValue(new Double(-3));
		assertEquals(0.0, m.getNumber().doubleValue(), 0);
		// narrowing the bounds brings the value inside them
		m.setValue(new Double(8));
		// A maximum of 6 pulls the value 8 down to 6.
		m.setMaximum(new Double(6));
		assertEquals(6.0, m.getNumber().doubleValue(), 0);
		// A minimum of 7, now above the value 6, pushes it up to 7.
		m.setMinimum(new Double(7));
		assertEquals(7.0, m.getNumber().doubleValue(), 0);
	}
}
