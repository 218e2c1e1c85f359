/*
 * Runs the raster filters on small in-memory ARGB images and checks the pixels left behind.
 * picture() and filled() build a fresh image on every call, so a filtered image can be compared
 * with a new untouched copy. Most filters change their argument in place through filter(image).
 * MirroredBorders instead returns a new, larger image, and ReduceJaggies must hand back the same
 * instance. Some tests check exact colors, others only ranges or counts of changed pixels.
 */
package com.t4l.raster.filters;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FiltersTest {

	/** A 60x40 picture: a red and a blue half with a white ball across the middle. */
	static BufferedImage picture() {
		BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 30, 40);
		// The right half is a mid blue, (40,60,200), not pure blue.
		g.setColor(new Color(40, 60, 200));
		g.fillRect(30, 0, 30, 40);
		g.setColor(Color.white);
		// The oval spans x 15-44 and y 8-31 and is centered on (30,20), where the two halves meet.
		// The probes at (30,20) below fall inside it.
		g.fillOval(15, 8, 30, 24);
		g.dispose();
		return image;
	}

	static BufferedImage filled(Color c) {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		return image;
	}

	/**
	 * Loops over a's size, so b must be at least as large as a or getRGB throws.
	 */
	static int changedPixels(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
		return n;
	}

	/** Each filter, built by its key the way documents name it, changes the picture. */
	@Test
	public void filtersChangeThePicture() throws Exception {
		// Each key must build a filter that changes more than 20 of the picture's 2400 pixels.
		String[] keys = { "fxColoredPencil", "fxCool3D", "fxDuotone", "fxEdge", "fxBlur",
				"fxSharpen", "fxSoften", "fxPastels", "fxGrayscale", "fxNegative", "fxSepia", "fxSolarize" };
		for (int i = 0; i < keys.length; i++) {
			BufferedImage image = picture();
			ImageFilterUtilities.buildFilter(keys[i]).filter(image);
			assertTrue(keys[i], changedPixels(picture(), image) > 20);
		}
		BufferedImage image = picture();
		new Diffusion(Diffusion.FLOYDSTEINBERG).filter(image);
		assertTrue(changedPixels(picture(), image) > 100);
	}

	@Test
	public void duoToneMapsDarkToForegroundAndLightToBackground() {
		// Dark maps to navy (0,0,128) and light to yellow (255,255,0).
		DuoTone d = new DuoTone(new Color(0, 0, 128), new Color(255, 255, 0));
		BufferedImage black = filled(Color.black), white = filled(Color.white), gray = filled(Color.gray);
		d.filter(black);
		d.filter(white);
		d.filter(gray);
		assertEquals(new Color(0, 0, 128).getRGB(), black.getRGB(5, 5));
		assertEquals(new Color(255, 255, 0).getRGB(), white.getRGB(5, 5));
		Color between = new Color(gray.getRGB(5, 5));
		// Color.gray is (128,128,128). Halfway between the two tones gives red about 127 and blue
		// about 64, and the bounds accept a range around that.
		assertTrue(between.getRed() > 100 && between.getRed() < 160 && between.getBlue() > 20 && between.getBlue() < 100);
	}

	@Test
	public void edgeDrawsOnlyTheEdges() {
		BufferedImage flat = filled(Color.gray);
		new Edge().filter(flat);
		// A flat image has no edges, so every pixel turns white, including the border pixel (0,0).
		assertEquals(Color.white.getRGB(), flat.getRGB(10, 10));
		assertEquals(Color.white.getRGB(), flat.getRGB(0, 0));
		BufferedImage image = picture();
		new Edge().filter(image);
		// (3,20) lies in the red half, left of the oval, which starts at x 15, so no edge is
		// nearby.
		assertEquals(Color.white.getRGB(), image.getRGB(3, 20));
		// The red-blue boundary lies between x 29 and 30 at row 2, above the oval. Either side of
		// it may carry the dark line.
		assertTrue(new Color(image.getRGB(29, 2)).getRed() < 128 || new Color(image.getRGB(30, 2)).getRed() < 128);
	}

	@Test
	public void diffusionUsesWebColorsAndKeepsTheTone() {
		BufferedImage image = filled(new Color(100, 100, 100));
		new Diffusion().filter(image);
		long sum = 0;
		for (int y = 0; y < 20; y++)
			for (int x = 0; x < 20; x++) {
				int gray = image.getRGB(x, y) & 0xff;
				// Web-safe levels are multiples of 51 (0, 51, 102, ..., 255). Only the blue byte
				// is checked.
				assertEquals(0, gray % 51);
				sum += gray;
			}
		// 100 lies between the levels 51 and 102. The mean over all 400 pixels must stay within 4
		// of 100, so the dither has to mix the two levels.
		assertEquals(100, sum / 400.0, 4);
	}

	@Test
	public void coloredPencilDrawsEdgesOnPaper() {
		BufferedImage white = filled(Color.white);
		new ColoredPencil().filter(white);
		assertEquals(Color.white.getRGB(), white.getRGB(10, 10));
		BufferedImage image = picture();
		new ColoredPencil().filter(image);
		Color inside = new Color(image.getRGB(3, 3)), edge = new Color(image.getRGB(29, 3));
		// (3,3) is inside the red area, where the paper stays light, while (29,3) on the color
		// boundary must be darker.
		assertTrue(inside.getGreen() > 150);
		assertTrue(edge.getGreen() < inside.getGreen());
	}

	/** The picture is wrapped around a shape in the middle; the corners become clear, and turning or changing the shape changes the result. */
	@Test
	public void cool3DDrawsTheShape() {
		Cool3D cube = new Cool3D();
		BufferedImage a = picture();
		cube.filter(a);
		// >>> 24 extracts the alpha byte: the corner must be fully transparent and the center
		// fully opaque.
		assertEquals(0, a.getRGB(0, 0) >>> 24);
		assertEquals(255, a.getRGB(30, 20) >>> 24);
		BufferedImage b = picture();
		cube.setY_ROT(0.5f);
		cube.filter(b);
		assertTrue(changedPixels(a, b) > 100);
		Cool3D sphere = new Cool3D();
		sphere.setShape("Sphere");
		BufferedImage c = picture();
		sphere.filter(c);
		assertTrue(changedPixels(a, c) > 100);
		BufferedImage far = picture();
		// cube still has Y_ROT 0.5 here, so far is compared with b, which shares that rotation,
		// not with a.
		cube.setCAM_LOC(60);
		cube.filter(far);
		int opaqueNear = 0, opaqueFar = 0;
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 60; x++) {
				if (b.getRGB(x, y) >>> 24 != 0) opaqueNear++;
				if (far.getRGB(x, y) >>> 24 != 0) opaqueFar++;
			}
		assertTrue(opaqueFar < opaqueNear);
	}

	/** The pyramid stands on its base with its tip up, so the space above the tip stays clear. */
	@Test
	public void cool3DPyramidStandsOnItsBase() {
		Cool3D pyramid = new Cool3D();
		pyramid.setShape(Cool3D.PYRAMID);
		BufferedImage image = picture();
		pyramid.filter(image);
		// (30,1) is just above the tip, and (30,24) is in the lower middle where the body is.
		assertEquals(0, image.getRGB(30, 1) >>> 24);
		assertEquals(255, image.getRGB(30, 24) >>> 24);
	}

	@Test
	public void coolEdgeCutsAnOvalWithoutAShape() {
		// Overriding getShape to return null makes the filter fall back to an oval cut. The corner
		// becomes clear and the center keeps its original pixel.
		CoolEdge edge = new CoolEdge() {
			com.t4l.visual.VisualMember getShape() {
				return null;
			}
		};
		BufferedImage image = picture();
		edge.filter(image);
		assertEquals(0, image.getRGB(0, 0) >>> 24);
		assertEquals(picture().getRGB(30, 20), image.getRGB(30, 20));
		assertFalse(edge.isFilterRunning());
	}

	/** A star read from a snippet document: its points stay, the space between them becomes clear. */
	@Test
	public void coolEdgeCutsTheSnippetShape() {
		CoolEdge edge = new CoolEdge();
		// The resource is looked up relative to the package of Brushes.
		edge.setSrc(com.t4l.raster.paint.Brushes.class.getResource("resources/star.snippet"));
		BufferedImage image = picture();
		edge.filter(image);
		// (2,38) and (30,38) lie at the bottom, between the star's points. (30,2) is on the top
		// point, where alpha above 128 leaves room for a soft edge.
		assertEquals(0, image.getRGB(2, 38) >>> 24);
		assertEquals(0, image.getRGB(30, 38) >>> 24);
		assertEquals(255, image.getRGB(30, 20) >>> 24);
		assertTrue(image.getRGB(30, 2) >>> 24 > 128);
	}

	@Test
	public void mirroredBordersMirrorTheEdges() {
		BufferedImage image = picture();
		// A 3-pixel border on every side gives 60 + 6 = 66 by 40 + 6 = 46. Image pixel (x,y) lands
		// at (x+3, y+3), and the border repeats the edge pixel when mirroring: padded x 2 maps to
		// image x 0, and padded x 0 to image x 2. On the right, padded 63 maps to image 59.
		BufferedImage padded = new MirroredBorders().filter(image, 3);
		assertEquals(66, padded.getWidth());
		assertEquals(46, padded.getHeight());
		assertEquals(image.getRGB(0, 0), padded.getRGB(2, 3));
		assertEquals(image.getRGB(2, 0), padded.getRGB(0, 3));
		assertEquals(image.getRGB(59, 39), padded.getRGB(63, 43));
		assertEquals(image.getRGB(10, 5), padded.getRGB(13, 8));
	}

	/** A white picture with a small red spot: the white majority paints over the spot. */
	@Test
	public void oilPaintKeepsWhiteAreasWhite() {
		BufferedImage image = filled(Color.white);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.red);
		g.fillRect(9, 9, 3, 3);
		g.dispose();
		// The 3x3 red spot covers x and y from 9 to 11, so its center (10,10) must turn white.
		new OilPaint().filter(image);
		assertEquals(Color.white.getRGB(), image.getRGB(10, 10));
		assertEquals(Color.white.getRGB(), image.getRGB(5, 5));
	}

	@Test
	public void redEyeReductionKeepsCyan() {
		BufferedImage image = filled(Color.cyan);
		new RedEyeReduction().filter(image);
		// Cyan has no red component and must come through unchanged.
		assertEquals(Color.cyan.getRGB(), image.getRGB(10, 10));
	}

	@Test
	public void reduceJaggiesSmoothsLonePixelsOnly() {
		BufferedImage image = filled(Color.black);
		image.setRGB(10, 10, Color.white.getRGB());
		assertSame(image, new ReduceJaggies().filter(image));
		Color smoothed = new Color(image.getRGB(10, 10));
		// The lone white pixel among black must be softened to a gray between 100 and 150. (3,3),
		// far from it, stays black.
		assertTrue(smoothed.getRed() > 100 && smoothed.getRed() < 150);
		assertEquals(Color.black.getRGB(), image.getRGB(3, 3));
	}

	/** Below a half the brightness darkens more the nearer it comes to 0, which gives black. */
	@Test
	public void adjustBrightnessDarkensFullyAtZero() {
		int gray = new Color(200, 200, 200).getRGB();
		// At 0 the result is black. Just below half, at 0.49, 200 drops only to 195.
		assertEquals(Color.black.getRGB(), PixelUtils.adjustBrightness(gray, 0));
		assertEquals(new Color(195, 195, 195).getRGB(), PixelUtils.adjustBrightness(gray, 0.49f));
	}

	/** An inner pixel takes the average of its eight neighbours. */
	@Test
	public void antialiasPixelAveragesTheNeighbours() {
		BufferedImage image = filled(Color.blue);
		image.setRGB(4, 4, Color.red.getRGB());
		image.setRGB(5, 5, Color.white.getRGB());
		PixelUtils.antialiasPixel(image, 5, 5);
		// The neighbors of (5,5) are one red pixel at (4,4) and seven blue ones, and the white
		// center itself is not counted. Red 255/8 = 31, blue 255*7/8 = 223.
		assertEquals(new Color(255 / 8, 0, 255 * 7 / 8).getRGB(), image.getRGB(5, 5));
	}

	/** Refreshing the Jumble editor from a shuffling filter shows shuffle in the mode box. */
	@Test
	public void jumbleEditorShowsTheFiltersMode() {
		com.t4l.raster.filters.editors.ImageFilterEditor editor = new Jumble().getEditor();
		// The editor was created from a default Jumble and then given a shuffling one, so
		// updatePanel must read the mode from the filter it was given last.
		editor.setImageFilter(new Jumble(Jumble.MODE_SHUFFLE, .5f, .5f));
		editor.updatePanel();
		java.awt.Component[] c = editor.getPanel().getComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof javax.swing.JComboBox)
				assertEquals("Shuffle", ((javax.swing.JComboBox) c[i]).getSelectedItem());
	}

	/** Changing a clone of a levels filter leaves the original as it was. */
	@Test
	public void levelsCloneKeepsItsOwnValues() throws Exception {
		Levels levels = new Levels();
		// Only the copy is changed. The original must keep its high of 1 and its red mid of 0.5.
		Levels copy = (Levels) levels.clone();
		copy.setHigh(Levels.MODE_ALL, .8f);
		copy.setMid(Levels.MODE_RED, .3f);
		assertEquals(1f, levels.getHigh(Levels.MODE_ALL), 0);
		assertEquals(.5f, levels.getMid(Levels.MODE_RED), 0);
	}
}
