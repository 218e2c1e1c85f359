package com.t4l.image;

import static org.junit.Assert.*;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BmpImageToolkitTest {

	/** A 40x30 picture: red on the left half, blue on the right half, the bottom right corner clear. */
	private static BufferedImage picture() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 30);
		g.setColor(Color.blue);
		g.fillRect(20, 0, 20, 30);
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(30, 20, 10, 10);
		g.dispose();
		return image;
	}

	/** The pixels of an image, read as ARGB. */
	private static int[] pixels(Image image, int width, int height) throws InterruptedException {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, true);
		assertTrue(grabber.grabPixels());
		assertEquals(width, grabber.getWidth());
		assertEquals(height, grabber.getHeight());
		return (int[]) grabber.getPixels();
	}

	private static void assertColor(Color expected, int argb, int tolerance) {
		Color c = new Color(argb, true);
		assertEquals("red of " + c, expected.getRed(), c.getRed(), tolerance);
		assertEquals("green of " + c, expected.getGreen(), c.getGreen(), tolerance);
		assertEquals("blue of " + c, expected.getBlue(), c.getBlue(), tolerance);
		assertEquals("alpha of " + c, 255, c.getAlpha());
	}

	/** A picture written as BMP reads back the same, its clear pixels white. */
	@Test
	public void writesAndReadsBmp() throws Exception {
		BmpImageToolkit kit = new BmpImageToolkit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kit.writeImage(new BufferedImagePaintable(picture()), out, "bmp", null);
		int[] p = pixels(kit.createImage(new ByteArrayInputStream(out.toByteArray())), 40, 30);
		assertColor(Color.red, p[5 * 40 + 5], 0);
		assertColor(Color.blue, p[5 * 40 + 25], 0);
		assertColor(Color.white, p[25 * 40 + 35], 0);
	}
}
