package com.t4l.awt;

import com.t4l.math.UnitConversion;

import java.awt.geom.Dimension2D;

/**
 * Straight forward implementation of the Dimension2D class.
 */
public class MeasuredDimension2D extends Dimension2D {
	/** The Width of this MeasuredDimension2D. */
	public double width;

	/** The Height of this MeasuredDimension2D. */
	public double height;

	/** The units of this Dimension. */
	int units = UnitConversion.PIXELS;

	public Object clone() {
		return new MeasuredDimension2D(this);
	}

	/**
	 * Throws NumberFormatException when width or height is not a valid double.
	 */
	public MeasuredDimension2D(String width, String height, String units) throws NumberFormatException {
		this(Double.parseDouble(width), Double.parseDouble(height), UnitConversion.english.parseUnits(units));
	}

	public MeasuredDimension2D(double width, double height, String units) {
		this(width, height, UnitConversion.english.parseUnits(units));
	}

	public void setSize(double width, double height) {
		setWidth(width);
		setHeight(height);
	}

	public MeasuredDimension2D(MeasuredDimension2D d) {
		width = d.width;
		height = d.height;
		units = d.units;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setWidth(double w) {
		width = w;
	}

	public void setHeight(double h) {
		height = h;
	}

	public int getUnits() {
		return units;
	}

	/**
	 * Converts both values from the current units before storing the new units, so the order of
	 * these three steps matters.
	 */
	public void setUnits(int newUnits, double dpi) {
		width = UnitConversion.convert(width, units, newUnits, dpi);
		height = UnitConversion.convert(height, units, newUnits, dpi);
		units = newUnits;
	}

	public String toString() {
		return new StringBuffer(String.valueOf(width)).append(" x ").append(height).append(" ").append(UnitConversion.global.getUnitsName(units)).toString();
	}

	public String getWidth(int decimals) {
		return roundString(width, decimals);
	}

	/**
	 * Rounds half away from zero: round(2.345, 2) gives 234.5 + .5, which truncates to 235, giving
	 * 2.35, and -2.345 gives -2.35. The int cast overflows for large x or many decimals.
	 */
	public static double round(double x, int decimals) {
		int power = 1;

		for(int k = decimals; k > 0; k--) {
			power *= 10;
		}

		if(x < 0.0) {
			x = (int)(x * power - .5);
		} else {
			x = (int)(x * power + .5);
		}

		return x / power;
	}

	/**
	 * Pads nothing; it trims Double.toString output to at most "decimals" fraction digits and
	 * drops the fraction when it is all zeros, so 2.0 gives "2" and 2.50 with 1 decimal gives
	 * "2.5".
	 */
	public static String roundString(double x, int decimals) {
		String s = Double.toString(round(x, decimals));

		StringBuffer sb = new StringBuffer();
		int decimalCounter = 0;
		boolean hitDecimal = false;
		double decimalValue = 0.0;

		for(int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);

			if(hitDecimal) {
				int b = 0;

				try {
					// Non-digit characters such as the 'E' in exponent form count as 0.
					b = Integer.parseInt(new StringBuffer(String.valueOf(c)).toString());
				} catch(NumberFormatException e) {
				}

				decimalValue *= 10;
				decimalValue += b;
				decimalCounter++;

				if(decimalCounter > decimals) {
					if(decimalValue == 0) {
						s = sb.toString();
						return s.substring(0, s.indexOf('.'));
					} else {
						return sb.toString();
					}
				}
			}

			if(c == '.') {
				hitDecimal = true;
			}

			sb.append(c);
		}

		s = sb.toString();

		if(hitDecimal && decimalValue == 0) {
			return s.substring(0, s.indexOf('.'));
		} else {
			return s;
		}
	}

	public String getHeight(int decimals) {
		return roundString(height, decimals);
	}

	/**
	 * Constructs a <code>MeasuredDimension2D</code> object and initializes the size to the
	 * specified width and specified height.
	 *
	 * @param w the specified width
	 * @param h the specified height
	 */
	public MeasuredDimension2D(double w, double h, int units) {
		width = w;
		height = h;
		this.units = units;
	}

	/**
	 * Constructs a <code>MeasuredDimension2D</code> object and initializes the size to the
	 * specified width and specified height.
	 *
	 * @param w the specified width
	 * @param h the specified height
	 */
	public MeasuredDimension2D(float w, float h, int units) {
		this((double)w, (double)h, units);
	}

	/**
	 * Constructs a <code>MeasuredDimension2D</code> object and initializes the size to the
	 * specified width and specified height.
	 *
	 * @param w the specified width
	 * @param h the specified height
	 */
	public MeasuredDimension2D(float w, float h) {
		this(w, h, UnitConversion.PIXELS);
	}

	/**
	 * Constructs a <code>MeasuredDimension2D</code> object and initializes the size to the
	 * specified width and specified height.
	 *
	 * @param w the specified width
	 * @param h the specified height
	 */
	public MeasuredDimension2D(double w, double h) {
		this(w, h, UnitConversion.PIXELS);
	}
}
