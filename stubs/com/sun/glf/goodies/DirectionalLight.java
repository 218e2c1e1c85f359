/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.DirectionalLight: a light
 * from a fixed direction (x, y, z; z points out of the picture towards the
 * viewer), with an intensity and a color.
 */
package com.sun.glf.goodies;

import java.awt.Color;

public class DirectionalLight {
	private final double[] direction;
	private final double intensity;
	private final Color color;

	public DirectionalLight(double[] direction, double intensity, Color color) {
		double n = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
		if (n == 0) throw new IllegalArgumentException("A light needs a direction");
		this.direction = new double[] { direction[0] / n, direction[1] / n, direction[2] / n };
		this.intensity = intensity;
		this.color = color;
	}

	/** The unit vector towards the light. */
	public double[] getDirection() {
		return (double[]) direction.clone();
	}

	public double getIntensity() {
		return intensity;
	}

	public Color getColor() {
		return color;
	}
}
