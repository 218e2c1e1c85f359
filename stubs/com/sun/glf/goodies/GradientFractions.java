/*
 * Part of the stand-in for the glf goodies (no such class there): turns the
 * goodies' gradient "intervals" (the positions of colors 1..n-1, color 0 being
 * at 0) into the strictly increasing fractions that java.awt gradients need.
 */
package com.sun.glf.goodies;

import java.awt.Color;

class GradientFractions {
	private GradientFractions() {
	}

	static float[] of(float[] intervals, Color[] colors) {
		if (colors == null || colors.length < 2) throw new IllegalArgumentException("A gradient needs at least two colors");
		float[] f = new float[colors.length];
		for (int i = 1; i < f.length; i++) {
			float v = intervals != null && i - 1 < intervals.length ? intervals[i - 1] : (float) i / (f.length - 1);
			f[i] = Math.max(0, Math.min(1, v));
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
