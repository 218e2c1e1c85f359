/*
 * Paints a canvas holding a red rectangle and a blue rectangle into an image. One pixel inside
 * each rectangle must show that rectangle's colour.
 */
package com.t4l.visual;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class VisualCanvasPaintTest {

	/** Every member of a canvas is painted, not only the first one. */
	@Test
	public void paintsEveryMember() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape first = new VisualShape(new Rectangle(10, 10, 40, 30), true);
		first.setFill(Color.red);
		VisualShape second = new VisualShape(new Rectangle(120, 50, 40, 30), true);
		second.setFill(Color.blue);
		canvas.add(first);
		canvas.add(second);

		BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		canvas.paint(bi);

		// (30, 25) lies inside the first rectangle, which spans 10 to 50 across and 10 to 40 down.
		// (140, 65) lies inside the second, which spans 120 to 160 across and 50 to 80 down.
		assertEquals(Color.red.getRGB(), bi.getRGB(30, 25));
		assertEquals(Color.blue.getRGB(), bi.getRGB(140, 65));
	}
}
