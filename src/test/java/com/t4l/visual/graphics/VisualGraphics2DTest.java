/*
 * Checks that a clip set on VisualGraphics2D after a translation applies in the translated space,
 * by painting the graphics' canvas into an image.
 */
package com.t4l.visual.graphics;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class VisualGraphics2DTest {

	/** A clip set after a translation stays with the translated drawing. */
	@Test
	public void clipFollowsTranslation() {
		VisualGraphics2D g = new VisualGraphics2D(true);
		g.setColor(Color.green);
		g.fillRect(0, 0, 120, 120);
		g.translate(50, 50);
		g.clipRect(0, 0, 20, 20);
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 40);

		BufferedImage bi = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
		g.getCanvas().paint(bi);
		// After the 50,50 shift the clip covers 50..70. So (60,60) turns red, while (80,80),
		// inside the red fill but outside the clip, stays green.
		assertEquals(Color.red.getRGB(), bi.getRGB(60, 60));
		assertEquals(Color.green.getRGB(), bi.getRGB(80, 80));
	}
}
