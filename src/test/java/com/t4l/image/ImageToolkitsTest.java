package com.t4l.image;

import static com.t4l.image.ImageUtilitiesFormatsTest.assertColor;
import static com.t4l.image.ImageUtilitiesFormatsTest.picture;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

/** The image toolkits that hand on to the stand-ins of stubs/: BMP and PICT (Jimi), JPEG (the old codec), EPS. */
public class ImageToolkitsTest {

	/** The pixels of an image, read as ARGB. */
	private static int[] pixels(Image image, int width, int height) throws InterruptedException {
		// forceRGB true gives default ARGB ints, indexed as y * width + x.
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, true);
		// grabPixels answers false when the grab was aborted or failed.
		assertTrue(grabber.grabPixels());
		assertEquals(width, grabber.getWidth());
		assertEquals(height, grabber.getHeight());
		return (int[]) grabber.getPixels();
	}

	/** A picture written as BMP reads back the same, its clear pixels white. */
	@Test
	public void writesAndReadsBmp() throws Exception {
		BmpImageToolkit kit = new BmpImageToolkit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kit.writeImage(new BufferedImagePaintable(picture()), out, "bmp", null);
		int[] p = pixels(kit.createImage(new ByteArrayInputStream(out.toByteArray())), 40, 30);
		// Index y * 40 + x: (5, 5) is red, (25, 5) is blue and (35, 25) is in the clear corner,
		// which must come back as opaque white.
		assertColor(Color.red, p[5 * 40 + 5], 0);
		assertColor(Color.blue, p[5 * 40 + 25], 0);
		assertColor(Color.white, p[25 * 40 + 35], 0);
	}

	/** A picture written as PICT reads back the same, its clear pixels white. */
	@Test
	public void writesAndReadsPict() throws Exception {
		PictImageToolkit kit = new PictImageToolkit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNull(kit.writeImage(new BufferedImagePaintable(picture()), out, "pct", null));
		int[] p = pixels(kit.createImage(new ByteArrayInputStream(out.toByteArray())), 40, 30);
		assertColor(Color.red, p[5 * 40 + 5], 0);
		assertColor(Color.blue, p[5 * 40 + 25], 0);
		assertColor(Color.white, p[25 * 40 + 35], 0);
	}

	/** An ARGB picture exported as JPEG decodes to the same size and colors. */
	@Test
	public void exportedJpegReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(picture(), out, 0.95f);
		BufferedImage back = JpegImageToolkit.createImage(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		// JPEG is lossy, so each channel may be off by up to 12.
		assertColor(Color.red, back.getRGB(5, 5), 12);
		assertColor(Color.blue, back.getRGB(25, 5), 12);
	}

	/** The quality is kept: a lower quality gives a smaller file. */
	@Test
	public void qualitySetsTheSize() throws Exception {
		// Random noise compresses poorly, so the quality setting shows directly in the file size.
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				noise.setRGB(x, y, r.nextInt(0x1000000));
		ByteArrayOutputStream low = new ByteArrayOutputStream(), high = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(noise, low, 0.1f);
		JpegImageToolkit.exportJPG(noise, high, 0.95f);
		// Low quality must be under half the high-quality size; the message shows both sizes.
		assertTrue(low.size() + " < " + high.size(), low.size() * 2 < high.size());
	}

	/** A picture is written as an EPS document with the picture's bounding box. */
	@Test
	public void writesEps() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNull(new EpsImageToolkit().writeImage(new BufferedImagePaintable(picture()), out, "eps", null));
		String eps = out.toString("ISO-8859-1");
		assertTrue(eps, eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		// The bounding box must match the 40x30 picture.
		assertTrue(eps, eps.contains("%%BoundingBox: 0 0 40 30"));
		assertTrue(eps, eps.trim().endsWith("%%EOF"));
	}
}
