package com.t4l.mac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Drawing calls that the printing graphics turns into fills of stroked shapes. */
public class MacPrintGraphics2DTest {

	@Test
	public void substitutedPolylineStaysOpen() {
		final Shape[] filled = new Shape[1];
		MacPrintGraphics2D g = new MacPrintGraphics2D(new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB).createGraphics(), new MacProxyPrintable(null)) {
			public void fill(Shape shape) {
				filled[0] = shape;
			}
		};
		g.drawPolyline(new int[] {0, 100, 100}, new int[] {0, 0, 100}, 3);
		assertTrue(filled[0].contains(50, 0));
		// the middle of the segment from the last point back to the first
		assertFalse(filled[0].contains(50, 50));
	}
}
