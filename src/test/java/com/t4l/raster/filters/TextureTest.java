package com.t4l.raster.filters;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TextureTest {

	private static int brightness(int argb) {
		// Sum of R, G and B, 0 to 765; alpha is ignored.
		return ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF);
	}

	/**
	 * A texture that steps up from black to white half way across lights a gray picture: the
	 * step that faces the light is brighter than the flat parts, the step back down darker.
	 */
	@Test
	public void lightsTheTextureBumps() throws Exception {
		BufferedImage bumps = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bumps.createGraphics();
		g.setColor(Color.white);
		// The 20-wide texture tiles across the 40-wide image, so it steps up at x 10 and 30 and
		// back down at x 20.
		g.fillRect(10, 0, 10, 20);
		g.dispose();
		File texture = File.createTempFile("texture", ".png");
		texture.deleteOnExit();
		ImageIO.write(bumps, "png", texture);

		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
		g = image.createGraphics();
		g.setColor(Color.gray);
		g.fillRect(0, 0, 40, 20);
		g.dispose();
		// angle PI/2 lights from the left
		new Texture(0.5f, (float) (Math.PI / 2), texture.toURI().toURL()).filter(image);

		int flat = brightness(image.getRGB(5, 10));
		// Inside the black part (x 5) and the white part (x 15) the surface is flat, so both get
		// the same light.
		assertEquals(flat, brightness(image.getRGB(15, 10)));
		assertTrue(brightness(image.getRGB(10, 10)) > flat);
		assertTrue(brightness(image.getRGB(20, 10)) < flat);
		// The lit pixel stays fully opaque.
		assertEquals(255, image.getRGB(10, 10) >>> 24);
	}
}
