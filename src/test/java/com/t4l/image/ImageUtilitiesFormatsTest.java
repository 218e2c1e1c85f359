package com.t4l.image;

import static org.junit.Assert.*;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.prefs.PreferenceManager;

/**
 * Pictures written and read through ImageUtilities, which picks the toolkit by suffix.
 */
public class ImageUtilitiesFormatsTest {

	@BeforeClass
	public static void preferences() {
		// Runs once, before any test in the class writes a picture.
		PreferenceManager.initialize("Image Test.pref", null);
	}

	/** A 40x30 picture: red on the left half, blue on the right half, the bottom right corner clear. */
	static BufferedImage picture() {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 30);
		g.setColor(Color.blue);
		g.fillRect(20, 0, 20, 30);
		// The Clear composite turns the 10x10 corner (x 30 to 39, y 20 to 29) into fully
		// transparent zero pixels.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(30, 20, 10, 10);
		g.dispose();
		return image;
	}

	/**
	 * Each channel is checked within the tolerance, but alpha must be exactly 255, so a
	 * transparent pixel fails whatever its colour.
	 */
	static void assertColor(Color expected, int argb, int tolerance) {
		Color c = new Color(argb, true);
		assertEquals("red of " + c, expected.getRed(), c.getRed(), tolerance);
		assertEquals("green of " + c, expected.getGreen(), c.getGreen(), tolerance);
		assertEquals("blue of " + c, expected.getBlue(), c.getBlue(), tolerance);
		assertEquals("alpha of " + c, 255, c.getAlpha());
	}

	static File write(String suffix) throws Exception {
		// ImageUtilities picks the toolkit from this suffix.
		File f = File.createTempFile("picture", "." + suffix);
		f.deleteOnExit();
		assertNull(ImageUtilities.writeImage(new BufferedImagePaintable(picture()), f, suffix, null));
		return f;
	}

	/** PNG and GIF files read back with their colors, and with their clear pixels. */
	@Test
	public void pngAndGifRoundTrip() throws Exception {
		String[] suffixes = { "png", "gif" };
		for (int i = 0; i < suffixes.length; i++) {
			BufferedImage back = ImageUtilities.createBufferedImage(write(suffixes[i]));
			assertEquals(suffixes[i], 40, back.getWidth());
			assertEquals(suffixes[i], 30, back.getHeight());
			// A tolerance of 8 allows small colour changes in the written file.
			assertColor(Color.red, back.getRGB(5, 5), 8);
			assertColor(Color.blue, back.getRGB(25, 5), 8);
			// The unsigned shift leaves just the alpha byte, which must be 0 in the clear corner.
			assertEquals(suffixes[i], 0, back.getRGB(35, 25) >>> 24);
		}
	}

	@Test
	public void tiffRoundTrip() throws Exception {
		BufferedImage back = ImageUtilities.createBufferedImage(write("tif"));
		assertEquals(40, back.getWidth());
		assertColor(Color.red, back.getRGB(5, 5), 0);
		assertColor(Color.blue, back.getRGB(25, 5), 0);
	}

	/** A grayscale TIFF file reads back with its grays. */
	@Test
	public void readsGrayTiff() throws Exception {
		BufferedImage gray = new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = gray.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 20, 30);
		g.dispose();
		File f = File.createTempFile("gray", ".tif");
		f.deleteOnExit();
		// ImageIO writes this file, so only the reading goes through ImageUtilities. The right
		// half is still black from the new image.
		assertTrue(javax.imageio.ImageIO.write(gray, "tiff", f));
		BufferedImage back = ImageUtilities.createBufferedImage(f);
		assertEquals(40, back.getWidth());
		assertColor(Color.white, back.getRGB(5, 5), 0);
		assertColor(Color.black, back.getRGB(25, 5), 0);
	}

	/** SVG is written with the picture inside it, which the SVG reader's decoder gets back. */
	@Test
	public void svgRoundTrip() throws Exception {
		String svg = new String(Files.readAllBytes(write("svg").toPath()), StandardCharsets.UTF_8);
		assertTrue(svg, svg.contains("<svg"));
		// start is just past the opening quote; the data URI runs to the next quote.
		int start = svg.indexOf("xlink:href=\"data:") + "xlink:href=\"".length();
		BufferedImage back = com.t4l.image.svg.SVGImageElement.decode(svg.substring(start, svg.indexOf('"', start)));
		assertEquals(40, back.getWidth());
		assertColor(Color.red, back.getRGB(5, 5), 0);
		assertColor(Color.blue, back.getRGB(25, 5), 0);
	}

	/** A metafile with a red rectangle on the left half of a 40x30 picture. */
	@Test
	public void readsWmf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each record begins with its size in 16-bit words as two words, low word first, then the
		// function word.
		int[] words = {
			0xCDD7, 0x9AC6, 0, 0, 0, 40, 30, 96, 0, 0, 0, // placeable header, 96 units an inch
			1, 9, 0x0300, 0, 0, 2, 0, 0, 0, // header
			7, 0, 0x02FC, 0, 0x00FF, 0, 0, // red solid brush
			4, 0, 0x012D, 0, // select it
			8, 0, 0x02FA, 5, 0, 0, 0, 0, // null pen
			4, 0, 0x012D, 1, // select it
			7, 0, 0x041B, 30, 20, 0, 0, // rectangle: bottom, right, top, left
			3, 0, 0 }; // end
		for (int i = 0; i < words.length; i++) {
			// Words are written little-endian: low byte, then high byte. Every word fits in 16
			// bits, so >> 8 is the high byte.
			out.write(words[i] & 0xff);
			out.write(words[i] >> 8);
		}
		File f = File.createTempFile("picture", ".wmf");
		f.deleteOnExit();
		FileOutputStream fout = new FileOutputStream(f);
		fout.write(out.toByteArray());
		fout.close();
		BufferedImage back = ImageUtilities.createBufferedImage(f);
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		// (10, 15) is inside the rectangle (x 0 to 19). (30, 15) is outside it and must stay
		// clear.
		assertColor(Color.red, back.getRGB(10, 15), 0);
		assertEquals(0, back.getRGB(30, 15) >>> 24);
	}
}
