/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.LitSurface: a surface (an
 * elevation map of a given type) with an ambient light and the lights added to
 * it. It works out how much light of each color a point of it gives back.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class LitSurface {
	private final double ambient;
	private final LitSurfaceType type;
	private final ElevationMap map;
	private final List lights = new ArrayList();

	public LitSurface(double ambient, LitSurfaceType type, ElevationMap map) {
		this.ambient = ambient;
		this.type = type;
		this.map = map;
	}

	public void addLight(DirectionalLight light) {
		lights.add(light);
	}

	/**
	 * The light at (x, y): out[0..2] the diffuse factor for red, green and blue
	 * (to multiply the surface color by), out[3..5] the specular light to add (0 to 1).
	 */
	public void getLight(int x, int y, double[] out) {
		double[] n = map.getNormal(x, y);
		out[0] = out[1] = out[2] = ambient;
		out[3] = out[4] = out[5] = 0;
		for (int i = 0; i < lights.size(); i++) {
			DirectionalLight l = (DirectionalLight) lights.get(i);
			double[] d = l.getDirection();
			double nl = n[0] * d[0] + n[1] * d[1] + n[2] * d[2];
			if (nl <= 0) continue;
			Color c = l.getColor();
			double diffuse = type.getDiffuse() * nl * l.getIntensity();
			// the highlight where the light is reflected towards the viewer (0, 0, 1)
			double rz = 2 * nl * n[2] - d[2];
			double spec = rz > 0 ? type.getSpecular() * Math.pow(rz, type.getShininess()) * l.getIntensity() : 0;
			out[0] += diffuse * c.getRed() / 255.0;
			out[1] += diffuse * c.getGreen() / 255.0;
			out[2] += diffuse * c.getBlue() / 255.0;
			out[3] += spec * c.getRed() / 255.0;
			out[4] += spec * c.getGreen() / 255.0;
			out[5] += spec * c.getBlue() / 255.0;
		}
	}
}
