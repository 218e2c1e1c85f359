package com.t4l.math;

import java.util.StringTokenizer;

/**
 * Small numeric helpers.
 */
public class MiscMath {

	/** Writes the numbers separated by commas (no spaces), as <code>parseDoubles</code> reads them. */
	public static String toString(double[] d) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; d != null && a < d.length; a++) {
			if (a > 0) sb.append(',');
			// Each value is written in Java's double form, so {1, 2.5} gives "1.0,2.5" and null
			// gives "".
			sb.append(d[a]);
		}
		return sb.toString();
	}

	/** Reads numbers separated by commas or spaces; null or "" gives an empty array. */
	public static double[] parseDoubles(String s) {
		if (s == null) return new double[0];
		StringTokenizer t = new StringTokenizer(s, ", \t");
		double[] d = new double[t.countTokens()];
		// Runs of separators yield no empty tokens. A token that is not a number throws
		// NumberFormatException.
		for (int a = 0; a < d.length; a++) d[a] = Double.parseDouble(t.nextToken());
		return d;
	}
}
