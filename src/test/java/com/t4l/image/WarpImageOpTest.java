package com.t4l.image;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

import org.junit.Test;

public class WarpImageOpTest {

	private static void assertColor(Color expected, int argb) {
		Color c = new Color(argb, true);
		assertEquals("red of " + c, expected.getRed(), c.getRed(), 8);
		assertEquals("green of " + c, expected.getGreen(), c.getGreen(), 8);
		assertEquals("blue of " + c, expected.getBlue(), c.getBlue(), 8);
		// Alpha only has to be above 240, so a slight loss of opacity from sampling passes.
		assertTrue("alpha of " + c, c.getAlpha() > 240);
	}

	/** A square picture warped into a trapezoid: narrow at the top, clear outside it. */
	@Test
	public void warpsIntoATrapezoid() {
		BufferedImage src = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 50, 100);
		g.setColor(Color.blue);
		g.fillRect(50, 0, 50, 100);
		g.dispose();
		// from the trapezoid (destination) back to the square (source)
		PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(25, 0, 75, 0, 0, 100, 100, 100,
				0, 0, 100, 0, 0, 100, 100, 100);
		WarpImageOp op = new WarpImageOp(pt);
		assertEquals(new Rectangle(0, 0, 100, 100), op.getBounds(src));

		// Tries every quality from QUALITY_BEST to QUALITY_DEBUG, which needs those constants to
		// be consecutive ints with BEST the lowest.
		for (int quality = WarpImageOp.QUALITY_BEST; quality <= WarpImageOp.QUALITY_DEBUG; quality++) {
			op.setQuality(quality);
			// A fresh destination each pass, so pixels from an earlier quality cannot show
			// through.
			BufferedImage dst = op.filter(src, new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB));
			// (3, 3) and (96, 3) lie outside the top edge (x 25 to 75), outside the trapezoid, so
			// they must stay clear.
			assertEquals(0, dst.getRGB(3, 3) >>> 24);
			assertEquals(0, dst.getRGB(96, 3) >>> 24);
			assertColor(Color.red, dst.getRGB(35, 10));
			assertColor(Color.blue, dst.getRGB(65, 10));
			assertColor(Color.red, dst.getRGB(5, 95));
			assertColor(Color.blue, dst.getRGB(95, 95));
		}
	}

	/** Without a destination the op makes its own, and translucent pixels keep their colours. */
	@Test
	public void makesItsOwnDestination() {
		BufferedImage src = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = src.createGraphics();
		g.setColor(new Color(255, 0, 0, 128));
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		// from a half-size square (destination) back to the picture (source)
		WarpImageOp op = new WarpImageOp(PerspectiveTransform.getQuadToQuad(0, 0, 20, 0, 0, 20, 20, 20,
				0, 0, 40, 0, 0, 40, 40, 40));
		for (int quality = WarpImageOp.QUALITY_BEST; quality <= WarpImageOp.QUALITY_DEBUG; quality++) {
			op.setQuality(quality);
			BufferedImage dst = op.filter(src, null);
			Color c = new Color(dst.getRGB(10, 10), true);
			// Red must stay near 255 at alpha 128, not be darkened towards 128; green must stay
			// exactly 0.
			assertEquals("red of " + c, 255, c.getRed(), 8);
			assertEquals("green of " + c, 0, c.getGreen());
			assertEquals("alpha of " + c, 128, c.getAlpha(), 8);
		}
	}

	/** An RGB picture set pixel by pixel keeps its colours at the default quality. */
	@Test
	public void warpsAnRgbPicture() {
		BufferedImage src = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				src.setRGB(x, y, Color.red.getRGB());
		WarpImageOp op = new WarpImageOp(PerspectiveTransform.getQuadToQuad(0, 0, 20, 0, 0, 20, 20, 20,
				0, 0, 40, 0, 0, 40, 40, 40));
		BufferedImage dst = op.filter(src, null);
		assertColor(Color.red, dst.getRGB(10, 10));
	}

	/** Only int RGB and ARGB pictures can be warped. */
	@Test(expected = IllegalArgumentException.class)
	public void refusesOtherPictures() {
		// A gray picture with an identity transform; only the picture type can cause the
		// exception.
		new WarpImageOp(new PerspectiveTransform()).filter(new BufferedImage(10, 10, BufferedImage.TYPE_BYTE_GRAY), null);
	}
}
