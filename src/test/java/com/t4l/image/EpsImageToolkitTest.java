package com.t4l.image;

import static org.junit.Assert.*;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EpsImageToolkitTest {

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

	/** A picture is written as an EPS document with the picture's bounding box. */
	@Test
	public void writesEps() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNull(new EpsImageToolkit().writeImage(new BufferedImagePaintable(picture()), out, "eps", null));
		String eps = out.toString("ISO-8859-1");
		assertTrue(eps, eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assertTrue(eps, eps.contains("%%BoundingBox: 0 0 40 30"));
		assertTrue(eps, eps.trim().endsWith("%%EOF"));
	}
}
