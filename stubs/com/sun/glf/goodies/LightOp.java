/*
 * Stand-in for the glf goodies' com.sun.glf.goodies.LightOp: lights an image as
 * the bumpy surface of a LitSurface: each pixel's color is scaled by the diffuse
 * light on the surface there, plus the specular highlight; alpha is kept.
 */
package com.sun.glf.goodies;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

public class LightOp implements BufferedImageOp {
	private final LitSurface surface;

	public LightOp(LitSurface surface) {
		this.surface = surface;
	}

	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		if (dest == null) dest = createCompatibleDestImage(src, null);
		int w = Math.min(src.getWidth(), dest.getWidth()), h = Math.min(src.getHeight(), dest.getHeight());
		int[] row = new int[w];
		double[] light = new double[6];
		for (int y = 0; y < h; y++) {
			src.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int p = row[x];
				surface.getLight(x, y, light);
				int r = clamp(((p >> 16) & 0xFF) * light[0] + 255 * light[3]);
				int g = clamp(((p >> 8) & 0xFF) * light[1] + 255 * light[4]);
				int b = clamp((p & 0xFF) * light[2] + 255 * light[5]);
				row[x] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
			}
			dest.setRGB(0, y, w, 1, row, 0, w);
		}
		return dest;
	}

	private static int clamp(double v) {
		return v <= 0 ? 0 : v >= 255 ? 255 : (int) (v + 0.5);
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return src.getRaster().getBounds();
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
		return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		if (dstPt == null) dstPt = new Point2D.Double();
		dstPt.setLocation(srcPt);
		return dstPt;
	}

	public RenderingHints getRenderingHints() {
		return null;
	}
}
