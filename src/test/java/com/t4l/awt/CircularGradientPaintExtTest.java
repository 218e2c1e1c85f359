/*
 * Fills a 100 by 100 ARGB image with a CircularGradientPaintExt and checks colors at chosen pixels
 * within a per-channel tolerance. The first point passed is the outer point and the second is the
 * center. Their distance is the radius, 40 pixels in the first two tests.
 */
package com.t4l.awt;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class CircularGradientPaintExtTest {

	private static BufferedImage fill(CircularGradientPaintExt paint) {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(paint);
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		return image;
	}

	/**
	 * Only red, green and blue are compared; alpha is ignored.
	 */
	private static void assertColor(Color expected, int argb, int tolerance) {
		Color c = new Color(argb, true);
		assertEquals("red of " + c, expected.getRed(), c.getRed(), tolerance);
		assertEquals("green of " + c, expected.getGreen(), c.getGreen(), tolerance);
		assertEquals("blue of " + c, expected.getBlue(), c.getBlue(), tolerance);
	}

	/** The first color is at the center, the last at the outer point and beyond it. */
	@Test
	public void paintsFromCenterToOuterPoint() {
		CircularGradientPaintExt p = new CircularGradientPaintExt(new Point2D.Double(90, 50), new Point2D.Double(50, 50),
				new Color[] { Color.red, Color.blue }, new float[] { 1f });
		BufferedImage image = fill(p);
		assertColor(Color.red, image.getRGB(50, 50), 10);
		// Pixel (70,50) is 20 from the center, half the radius of 40, so it is half way from red
		// to blue.
		assertColor(new Color(128, 0, 127), image.getRGB(70, 50), 12);
		// (50,30) is also 20 from the center, in another direction, so it has the same color.
		assertColor(new Color(128, 0, 127), image.getRGB(50, 30), 12);
		// (2,2) is about 68 from the center, beyond the radius, so it is exactly the last color.
		assertColor(Color.blue, image.getRGB(2, 2), 0);
		assertEquals(Color.blue, p.getColor1());
		// The test expects getColor1 to give the last color and getColor2 the first.
		assertEquals(Color.red, p.getColor2());
	}

	/** Each interval is the relative length of the step to the next color: .25 and 1 put green at a fifth of the way. */
	@Test
	public void intervalsPlaceTheColors() {
		CircularGradientPaintExt p = new CircularGradientPaintExt(new Point2D.Double(90, 50), new Point2D.Double(50, 50),
				new Color[] { Color.red, Color.green, Color.blue }, new float[] { .25f, 1f });
		BufferedImage image = fill(p);
		// The intervals sum to 1.25, so green sits at .25 / 1.25 = 0.2 of the 40 radius: 8 pixels
		// out, at x 58.
		assertColor(Color.green, image.getRGB(58, 50), 12);
		// x 74 is 24 out; the green to blue step runs from 8 to 40, so (24 - 8) / 32 = 0.5 is half
		// way.
		assertColor(new Color(0, 128, 127), image.getRGB(74, 50), 14);
	}

	/** The paint's transform moves the gradient. */
	@Test
	public void transformMovesTheGradient() {
		CircularGradientPaintExt p = new CircularGradientPaintExt(new Point2D.Double(40, 50), new Point2D.Double(20, 50),
				new Color[] { Color.red, Color.blue }, new float[] { 1f }, AffineTransform.getTranslateInstance(60, 0));
		BufferedImage image = fill(p);
		// The translation by 60 moves the center from (20,50) to (80,50) and keeps the radius at
		// 20.
		assertColor(Color.red, image.getRGB(80, 50), 14);
		// (20,50) is 60 from the moved center, past the radius, so it is pure blue.
		assertColor(Color.blue, image.getRGB(20, 50), 0);
	}
}
