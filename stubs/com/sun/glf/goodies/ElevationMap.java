/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.ElevationMap: the height of
 * a surface read from the brightness of an image (white high, or black high),
 * times a height scale. The map repeats beyond the image's edges, so a small
 * texture covers any surface.
 */
package com.sun.glf.goodies;

import java.awt.image.BufferedImage;

public class ElevationMap {
	private final int width, height;
	private final float[] elevation;

	public ElevationMap(BufferedImage image, boolean whiteIsHigh, double heightScale) {
		width = image.getWidth();
		height = image.getHeight();
		int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
		elevation = new float[rgb.length];
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			double b = (0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF) + 0.114 * (p & 0xFF)) / 255.0;
			elevation[i] = (float) ((whiteIsHigh ? b : 1 - b) * heightScale);
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** The height at (x, y), repeating the map beyond its edges. */
	public double getElevation(int x, int y) {
		x %= width;
		y %= height;
		if (x < 0) x += width;
		if (y < 0) y += height;
		return elevation[y * width + x];
	}

	/** The unit surface normal at (x, y), from the height differences of the neighbours. */
	public double[] getNormal(int x, int y) {
		double dx = (getElevation(x + 1, y) - getElevation(x - 1, y)) / 2;
		double dy = (getElevation(x, y + 1) - getElevation(x, y - 1)) / 2;
		double n = Math.sqrt(dx * dx + dy * dy + 1);
		return new double[] { -dx / n, -dy / n, 1 / n };
	}
}
