/*
 * Round-trip tests for the Gif encoder and decoder. Pictures built in memory are encoded with Gif,
 * then read back both by the javax.imageio GIF reader and by Gif's own stream constructor, and
 * compared by pixel, frame delay and loop count. The animation helper supplies a three-frame byte
 * array that several tests share. Other tests build single interlaced or many-colored frames. The
 * last test checks the file-sniffing helpers and that bytes which are not a GIF make the
 * constructor throw.
 */
package com.t4l.gif;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;

public class GifTest {

	/**
	 * Background color of each animation frame, indexed by frame number. The read-back tests
	 * compare pixels against COLORS[i], so this order must match entries 0 to 2 of the palette
	 * built in animation.
	 */
	static final Color[] COLORS = { Color.red, Color.green, Color.blue };

	/** Three frames of a square moving over a colored background, each shown a little longer. */
	static byte[] animation() throws Exception {
		// Four-entry palette: index 0 red, 1 green, 2 blue, 3 black. These are the three
		// backgrounds plus the square's color, so every pixel drawn in the loop matches a palette
		// entry exactly.
		IndexColorModel model = new IndexColorModel(8, 4, new byte[] { (byte) 255, 0, 0, 0 },
				new byte[] { 0, (byte) 255, 0, 0 }, new byte[] { 0, 0, (byte) 255, 0 });
		Gif gif = new Gif(model, 0);
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = new BufferedImage(60, 40, BufferedImage.TYPE_BYTE_INDEXED, model);
			Graphics2D g = frame.createGraphics();
			g.setColor(COLORS[i]);
			g.fillRect(0, 0, 60, 40);
			g.setColor(Color.black);
			// The black square moves 20 pixels right per frame: x spans 0-19, 20-39 and 40-59 for
			// i = 0, 1, 2, and y spans 10-29. The tests probe its center at (i*20+10, 20).
			g.fillRect(i * 20, 10, 20, 20);
			g.dispose();
			// Delays come out as 10, 20 and 30 for frames 0 to 2. The frame returned by addFrame
			// is configured directly.
			gif.addFrame(frame, false).setDelay(10 * (i + 1));
		}
		// Loop count 0 is what animationReadsBackWithGif expects back from getLoopCount.
		gif.setLoopCount(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);
		return out.toByteArray();
	}

	/** javax.imageio reads every frame back with its pixels and its delay. */
	@Test
	public void animationReadsBackWithImageIO() throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(animation())));
		// Passing true lets the reader scan the whole stream to count the frames.
		assertEquals(3, reader.getNumImages(true));
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = reader.read(i);
			// (55,2) lies above row 10, where every square starts, so it always shows the
			// background.
			assertEquals(COLORS[i].getRGB(), frame.getRGB(55, 2));
			assertEquals(Color.black.getRGB(), frame.getRGB(i * 20 + 10, 20));
			// In the standard GIF image metadata tree, delayTime is a string attribute, hence the
			// String.valueOf on the next comparison.
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			assertEquals(String.valueOf(10 * (i + 1)), gce.getAttribute("delayTime"));
		}
	}

	/** The project's own reader gives the same frames, delays, size and endless loop. */
	@Test
	public void animationReadsBackWithGif() throws Exception {
		Gif gif = new Gif(new ByteArrayInputStream(animation()));
		assertEquals(3, gif.getFrameCount());
		// 60 is the width given to every frame image in animation.
		assertEquals(60, gif.getSize().width);
		assertEquals(0, gif.getLoopCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(10 * (i + 1), gif.getFrameAt(i).getDelay());
			BufferedImage frame = gif.renderFrame(i);
			assertEquals(COLORS[i].getRGB(), frame.getRGB(55, 2));
			assertEquals(Color.black.getRGB(), frame.getRGB(i * 20 + 10, 20));
		}
		// frames asked for out of order are built up again from the first frame
		assertEquals(COLORS[0].getRGB(), gif.renderFrame(0).getRGB(55, 2));
	}

	/** A large noisy picture fills the LZW table and forces clear codes; interlaced rows come back in place. */
	@Test
	public void largeInterlacedPictureReadsBack() throws Exception {
		byte[] c = new byte[256];
		// Identity gray ramp: index i maps to (i,i,i), giving 256 distinct palette entries.
		for (int i = 0; i < 256; i++) c[i] = (byte) i;
		IndexColorModel model = new IndexColorModel(8, 256, c, c, c);
		BufferedImage image = new BufferedImage(203, 101, BufferedImage.TYPE_BYTE_INDEXED, model);
		// The fixed seed makes the noise, and so the encoded bytes, the same on every run.
		java.util.Random random = new java.util.Random(3);
		for (int y = 0; y < 101; y++)
			for (int x = 0; x < 203; x++)
				image.getRaster().setSample(x, y, 0, y % 5 == 0 ? x % 256 : random.nextInt(256));
		Gif gif = new Gif(model, 0);
		gif.addFrame(image, false).setInterlaced(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);
		// Both decoders read the same bytes. Each pixel is then checked against the source image
		// below.
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		BufferedImage own = new Gif(new ByteArrayInputStream(out.toByteArray())).renderFrame(0);
		for (int y = 0; y < 101; y++)
			for (int x = 0; x < 203; x++) {
				assertEquals(image.getRGB(x, y), back.getRGB(x, y));
				assertEquals(image.getRGB(x, y), own.getRGB(x, y));
			}
	}

	/** An interlaced picture only three rows tall reads back with its rows in place. */
	@Test
	public void shortInterlacedPictureReadsBack() throws Exception {
		IndexColorModel model = new IndexColorModel(8, 4, new byte[] { (byte) 255, 0, 0, 0 },
				new byte[] { 0, (byte) 255, 0, 0 }, new byte[] { 0, 0, (byte) 255, 0 });
		// With three rows, the interlace passes that start at rows 0, 4, 2 and 1 store rows in the
		// order 0, 2, 1, and the pass starting at row 4 is empty.
		BufferedImage image = new BufferedImage(10, 3, BufferedImage.TYPE_BYTE_INDEXED, model);
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 10; x++)
				image.getRaster().setSample(x, y, 0, y);
		Gif gif = new Gif(model, 0);
		gif.addFrame(image, false).setInterlaced(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);
		BufferedImage own = new Gif(new ByteArrayInputStream(out.toByteArray())).renderFrame(0);
		for (int y = 0; y < 3; y++)
			assertEquals(COLORS[y].getRGB(), own.getRGB(5, y));
	}

	/** A frame whose own table holds some of the global colors in another order keeps its colors. */
	@Test
	public void frameWithReorderedSubsetTableKeepsItsColors() throws Exception {
		IndexColorModel model = new IndexColorModel(8, 4, new byte[] { (byte) 255, 0, 0, 0 },
				new byte[] { 0, (byte) 255, 0, 0 }, new byte[] { 0, 0, (byte) 255, 0 });
		// The source is TYPE_INT_RGB, so the frame receives RGB values rather than palette
		// indices.
		BufferedImage image = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 5, 10);
		g.setColor(Color.blue);
		g.fillRect(5, 0, 5, 10);
		g.dispose();
		Gif gif = new Gif(model, 0);
		Gif89Frame frame = gif.addFrame(image, false);
		// The local table lists blue before red, the reverse of their global order (red 0, blue
		// 2), and leaves out green and black.
		frame.setLocalColorTable(new GifColorTable(new Color[] { Color.blue, Color.red }));
		// useImage runs after the local table is set. The reads below check that the left half
		// comes back red and the right half blue, not swapped.
		frame.useImage(image, false, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(Color.red.getRGB(), back.getRGB(2, 5));
		assertEquals(Color.blue.getRGB(), back.getRGB(7, 5));
	}

	/**
	 * Detection is tested against a real animation and a plain-text file that both end in .gif.
	 * fail() throws an AssertionError, which is not an Exception, so the empty catch only absorbs
	 * the exception the constructor is expected to throw.
	 */
	@Test
	public void recognizesGifFiles() throws Exception {
		File animated = File.createTempFile("animated", ".gif");
		animated.deleteOnExit();
		FileOutputStream out = new FileOutputStream(animated);
		out.write(animation());
		out.close();
		File text = File.createTempFile("text", ".gif");
		text.deleteOnExit();
		out = new FileOutputStream(text);
		// ISO-8859-1 writes one byte per character.
		out.write("not a picture".getBytes("ISO-8859-1"));
		out.close();
		assertTrue(Gif.isGIF(animated));
		assertTrue(Gif.isAnimatedGif(animated));
		assertFalse(Gif.isGIF(text));
		assertFalse(Gif.isAnimatedGif(text));
		try {
			new Gif(new ByteArrayInputStream("not a picture".getBytes("ISO-8859-1")));
			fail();
		} catch (Exception e) {
		}
	}
}
