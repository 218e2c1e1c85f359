/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.GaussianKernel: a square
 * Gaussian convolution kernel of the given radius (standard deviation a third
 * of the radius), which can be split into its horizontal and vertical halves.
 */
package com.sun.glf.goodies;

import java.awt.image.Kernel;

public class GaussianKernel extends Kernel {
	private final float[] line;

	public GaussianKernel(int radius) {
		this(line(radius));
	}

	private GaussianKernel(float[] line) {
		super(line.length, line.length, square(line));
		this.line = line;
	}

	/** The normalised one-dimensional weights, 2 * radius + 1 of them. */
	private static float[] line(int radius) {
		radius = Math.max(0, radius);
		float[] w = new float[2 * radius + 1];
		double sigma = Math.max(radius / 3.0, 1e-6), sum = 0;
		for (int i = -radius; i <= radius; i++) sum += w[i + radius] = (float) Math.exp(-i * i / (2 * sigma * sigma));
		for (int i = 0; i < w.length; i++) w[i] /= sum;
		return w;
	}

	private static float[] square(float[] line) {
		float[] d = new float[line.length * line.length];
		for (int y = 0; y < line.length; y++) for (int x = 0; x < line.length; x++) d[y * line.length + x] = line[x] * line[y];
		return d;
	}

	/** The horizontal (n x 1) and the vertical (1 x n) kernel whose product is this one. */
	public Kernel[] separateKernel() {
		return new Kernel[] { new Kernel(line.length, 1, line), new Kernel(1, line.length, line) };
	}
}
