package com.t4l.math;

/**
 * Writes numbers the way a ruler shows them: 1.5 as "1 1/2", 0.25 as "1/4".
 */
public class Fraction {
	private static final int[] denominators = { 2, 3, 4, 8, 16 };

	/**
	 * Returns the number as a whole number and a fraction (halves, thirds, quarters, eighths
	 * or sixteenths) if it is one (within .001), or else as a decimal.
	 */
	public static String expressWithFraction(double d) {
		String sign = (d < 0) ? "-" : "";
		double abs = Math.abs(d);
		long whole = (long) Math.floor(abs);
		double rest = abs - whole;
		if (rest < .001) return sign + whole;
		if (rest > .999) return sign + (whole + 1);
		// Denominators are tried smallest first, so .5 gives "1/2" rather than "8/16". For
		// example, -2.75 gives "-2 3/4".
		for (int a = 0; a < denominators.length; a++) {
			long num = Math.round(rest * denominators[a]);
			if (Math.abs(rest - (double) num / denominators[a]) < .001) {
				String f = num + "/" + denominators[a];
				return sign + (whole == 0 ? f : whole + " " + f);
			}
		}
		// Falls back to the original value with its sign, so 0.1 gives "0.1".
		return String.valueOf(d);
	}
}
