/*
 * Checks several drawing helpers. Strokes are judged by the bounds and containment of their
 * stroked shapes. A diamond gradient is judged by pixel values. AffineTransformUtils is tested by
 * mapping points and rectangles, Encrypt by a round trip, ColorReducer by its palette and MiscAWT
 * by caching an image and reading it back.
 */
package com.t4l.awt;

import static org.junit.Assert.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StrokesAndPaintsTest {

	/** A wave along a horizontal line reaches up and down by its amplitude, and crosses the line. */
	@Test
	public void waveStrokeOutlinesAWavyLine() {
		WaveStroke wave = new WaveStroke(2f, 20f, 5f);
		Line2D line = new Line2D.Float(0, 50, 200, 50);
		Rectangle2D r = wave.createStrokedShape(line).getBounds2D();
		// The outline is expected to reach 6 above and 6 below y 50, within half a pixel.
		assertEquals(50 - 6, r.getMinY(), 0.5);
		assertEquals(50 + 6, r.getMaxY(), 0.5);
		assertTrue(wave.createStrokedShape(line).contains(100, 50));
		// At x 100 the outline crosses the line; 5 further along it is away from y 50 and covers y
		// 55 instead.
		assertFalse(wave.createStrokedShape(line).contains(105, 50));
		assertTrue(wave.createStrokedShape(line).contains(105, 55));
	}

	/** A flat pen held level draws thick strokes up and down and thin strokes across. */
	@Test
	public void calligraphyStrokeFollowsThePenAngle() {
		CalligraphyStroke pen = new CalligraphyStroke(10, 0);
		Rectangle2D down = pen.createStrokedShape(new Line2D.Float(50, 0, 50, 100)).getBounds2D();
		Rectangle2D across = pen.createStrokedShape(new Line2D.Float(0, 50, 100, 50)).getBounds2D();
		// A level pen drawing straight down leaves a stroke as wide as the pen, 10.
		assertEquals(10, down.getWidth(), 0.01);
		// Drawn across, the level pen lies along the stroke and leaves no height.
		assertEquals(0, across.getHeight(), 0.01);
		Rectangle2D turned = new CalligraphyStroke(10, (float) (Math.PI / 2)).createStrokedShape(new Line2D.Float(0, 50, 100, 50)).getBounds2D();
		// Turning the pen by a quarter turn gives the across stroke the pen's full 10.
		assertEquals(10, turned.getHeight(), 0.01);
	}

	@Test
	public void styledStrokeDashesTheLine() {
		Line2D line = new Line2D.Float(0, 10, 100, 10);
		assertTrue(new StyledStroke(2, StyledStroke.SOLID).createStrokedShape(line).contains(4, 10));
		// (8,10) falls in a gap of the dashed line, and (3,10) falls inside a dash.
		assertFalse(new StyledStroke(2, StyledStroke.DASHED).createStrokedShape(line).contains(8, 10));
		assertTrue(new StyledStroke(2, StyledStroke.DASHED).createStrokedShape(line).contains(3, 10));
	}

	/** The first color is at the center, the last on the diamond through the edge middles and beyond. */
	@Test
	public void diamondGradientPaintsADiamond() {
		BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new DiamondGradientPaintExt(new Rectangle2D.Float(0, 0, 100, 100), new Color[] { Color.white, Color.black }, new float[] { 1 }));
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		assertTrue(new Color(image.getRGB(50, 50)).getRed() > 245);
		assertTrue(new Color(image.getRGB(2, 2)).getRed() < 5);
		int onAxis = new Color(image.getRGB(50, 25)).getRed();
		int onDiagonal = new Color(image.getRGB(25, 25)).getRed();
		// (50,25) is 25 from the center along an axis, half of the 50 to the edge middle, so it is
		// mid gray.
		assertEquals(128, onAxis, 10);
		// (25,25) has 25 + 25 = 50 of the diamond's distance, which reaches the last color.
		assertTrue(onDiagonal < 10);
	}

	@Test
	public void createTransformMapsPointsAndRectangles() {
		AffineTransform t = AffineTransformUtils.createTransform(new Point2D.Double(0, 0), new Point2D.Double(10, 0), new Point2D.Double(0, 10),
				new Point2D.Double(5, 5), new Point2D.Double(5, 25), new Point2D.Double(-15, 5));
		// The source x axis point goes to (5,25), straight below the mapped origin (5,5), which
		// makes a quarter turn.
		assertEquals(new Point2D.Double(5, 25), t.transform(new Point2D.Double(10, 0), null));
		assertEquals(Math.PI / 2, AffineTransformUtils.getRotationAngle(t), 1e-9);
		assertTrue(AffineTransformUtils.isRotatedOrSkewed(t));
		AffineTransform s = AffineTransformUtils.createTransform(new Rectangle2D.Double(10, 10, 20, 10), new Rectangle2D.Double(0, 0, 40, 40));
		// The 20 by 10 rectangle is scaled 2 across and 4 down onto the 40 by 40 one, so its
		// corner (30,20) goes to (40,40).
		assertEquals(new Point2D.Double(40, 40), s.transform(new Point2D.Double(30, 20), null));
		assertFalse(AffineTransformUtils.isRotatedOrSkewed(s));
		assertEquals(new Rectangle2D.Double(0, 0, 40, 40), AffineTransformUtils.transform(s, new Rectangle2D.Double(10, 10, 20, 10)));
		try {
			// Three source points on one line span no plane, so an IllegalArgumentException is
			// expected.
			AffineTransformUtils.createTransform(new Point2D.Double(0, 0), new Point2D.Double(1, 1), new Point2D.Double(2, 2),
					new Point2D.Double(0, 0), new Point2D.Double(1, 0), new Point2D.Double(0, 1));
			fail("points on one line have no transform");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void encryptRoundTrips() throws Exception {
		// The string has a non-ASCII letter and 60 trailing x characters.
		String s = "Pass w\u00f6rd 123 " + new String(new char[60]).replace('\0', 'x');
		String encoded = Encrypt.encodeString(s);
		// The encoded form must not show the plain text.
		assertFalse(encoded.contains("Pass"));
		assertEquals(s, Encrypt.decodeString(encoded));
	}

	/** Reducing 300 colors to a 256 color palette averages merged colors; every color has the same blue. */
	@Test
	public void reducedPaletteAveragesTheMergedColors() {
		int[] pixels = new int[300];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xff000040 | ((i % 20) * 12 << 16) | ((i / 20) * 16 << 8);
		ColorReducer reducer = new ColorReducer(pixels, pixels.length, false);
		reducer.reduceTo(256);
		IndexColorModel model = reducer.getIndexColorModel(false);
		for (int i = 0; i < model.getMapSize(); i++)
			assertEquals(0x40, model.getBlue(i));
		for (Color c : reducer.getColors())
			assertEquals(0x40, c.getBlue());
	}

	/** A three-byte picture, as read from a JPEG file, comes back from the image cache unchanged. */
	@Test
	public void cachedThreeByteImageComesBack() throws Exception {
		// Each pixel gets its own red and green, so any change in pixel order or channel order
		// would fail the exact comparison.
		BufferedImage image = new BufferedImage(50, 40, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 50; x++)
				image.setRGB(x, y, 0xff000055 | (x * 5 << 16) | (y * 6 << 8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MiscAWT.cache(image, out);
		// Every pixel must come back exactly, with nothing lost.
		BufferedImage back = MiscAWT.uncache(null, new ByteArrayInputStream(out.toByteArray()), null);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 50; x++)
				assertEquals(image.getRGB(x, y), back.getRGB(x, y));
	}
}
