/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.LitSurfaceType: how a
 * surface reflects light: its diffuse and specular parts and its shininess.
 */
package com.sun.glf.goodies;

public class LitSurfaceType {
	/** Mostly diffuse, with a little shine. */
	public static final LitSurfaceType NORMAL = new LitSurfaceType(1.0, 0.2, 10);

	private final double diffuse, specular, shininess;

	public LitSurfaceType(double diffuse, double specular, double shininess) {
		this.diffuse = diffuse;
		this.specular = specular;
		this.shininess = shininess;
	}

	public double getDiffuse() {
		return diffuse;
	}

	public double getSpecular() {
		return specular;
	}

	public double getShininess() {
		return shininess;
	}
}
