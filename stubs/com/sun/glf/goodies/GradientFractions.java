/*
 * Part of the stand-in for the glf goodies (no such class there): turns the
 * goodies' gradient "intervals" (the relative length of each step from one
 * color to the next) into the strictly increasing fractions that java.awt
 * gradients need.
 */
package com.sun.glf.goodies;

import java.awt.Color;

class GradientFractions {
	private GradientFractions() {
	}

	static float[] of(float[] intervals, Color[] colors) {
		if (colors == null || colors.length < 2) throw new IllegalArgumentException("A gradient needs at least two colors");
		float[] f = new float[colors.length];
		boolean given = intervals != null && intervals.length >= f.length - 1;
		float total = 0;
		for (int i = 1; i < f.length; i++) total += given ? Math.max(0, intervals[i - 1]) : 1;
		float sum = 0;
		for (int i = 1; i < f.length; i++) {
			sum += given ? Math.max(0, intervals[i - 1]) : 1;
			f[i] = total > 0 ? sum / total : (float) i / (f.length - 1);
		}
		// nudge equal or falling stops forward, then fit the whole into [0, 1]
		float step = 1e-4f;
		for (int i = 1; i < f.length; i++) if (f[i] <= f[i - 1]) f[i] = f[i - 1] + step;
		if (f[f.length - 1] > 1) {
			float last = f[f.length - 1];
			for (int i = 1; i < f.length; i++) f[i] /= last;
		}
		return f;
	}
}
