package com.t4l.image;

import static org.junit.Assert.*;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class JpegImageToolkitTest {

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

	private static void assertColor(Color expected, int argb, int tolerance) {
		Color c = new Color(argb, true);
		assertEquals("red of " + c, expected.getRed(), c.getRed(), tolerance);
		assertEquals("green of " + c, expected.getGreen(), c.getGreen(), tolerance);
		assertEquals("blue of " + c, expected.getBlue(), c.getBlue(), tolerance);
		assertEquals("alpha of " + c, 255, c.getAlpha());
	}

	/** An ARGB picture exported as JPEG decodes to the same size and colors. */
	@Test
	public void exportedJpegReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(picture(), out, 0.95f);
		BufferedImage back = JpegImageToolkit.createImage(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		assertColor(Color.red, back.getRGB(5, 5), 12);
		assertColor(Color.blue, back.getRGB(25, 5), 12);
	}

	/** The quality is kept: a lower quality gives a smaller file. */
	@Test
	public void qualitySetsTheSize() throws Exception {
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				noise.setRGB(x, y, r.nextInt(0x1000000));
		ByteArrayOutputStream low = new ByteArrayOutputStream(), high = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(noise, low, 0.1f);
		JpegImageToolkit.exportJPG(noise, high, 0.95f);
		assertTrue(low.size() + " < " + high.size(), low.size() * 2 < high.size());
	}
}
