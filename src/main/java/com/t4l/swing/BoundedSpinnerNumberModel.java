package com.t4l.swing;

import javax.swing.SpinnerNumberModel;

/**
 * A SpinnerNumberModel that keeps its value within its bounds.
 * <P>A step past a bound stops at the bound (where the plain model would not
 * move at all), and a value set outside the bounds is moved to the nearest bound.
 * Values are Doubles.
 */
public class BoundedSpinnerNumberModel extends SpinnerNumberModel {
	private static final long serialVersionUID = 1L;

	public BoundedSpinnerNumberModel(double value, double minimum, double maximum, double stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	/** Brings a number within the bounds. */
	Double clamp(double d) {
		Number min = (Number) getMinimum();
		Number max = (Number) getMaximum();
		// Max is applied before min, so if min exceeds max the result is min.
		if (max != null && d > max.doubleValue())
			d = max.doubleValue();
		if (min != null && d < min.doubleValue())
			d = min.doubleValue();
		return new Double(d);
	}

	public Object getNextValue() {
		// Example: a value of 9.5 with step 1 and maximum 10 gives 10 rather than no next value.
		return clamp(getNumber().doubleValue() + getStepSize().doubleValue());
	}

	public Object getPreviousValue() {
		return clamp(getNumber().doubleValue() - getStepSize().doubleValue());
	}

	public void setValue(Object value) {
		// Values that are not Numbers pass to the plain model unchanged.
		if (value instanceof Number)
			value = clamp(((Number) value).doubleValue());
		super.setValue(value);
	}

	public void setMinimum(Comparable minimum) {
		super.setMinimum(minimum);
		// Set again so the current value moves inside a narrowed range.
		setValue(getValue());
	}

	public void setMaximum(Comparable maximum) {
		super.setMaximum(maximum);
		setValue(getValue());
	}
}
