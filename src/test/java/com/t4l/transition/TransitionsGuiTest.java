package com.t4l.transition;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Some transitions are drawn by an applet, so these tests need a display.
 */
public class TransitionsGuiTest {

	static final int W = 640, H = 480;

	static BufferedImage picture(Color a, Color b, boolean across) {
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, a, across ? W : 0, across ? 0 : H, b));
		g.fillRect(0, 0, W, H);
		g.dispose();
		return image;
	}

	static final BufferedImage FIRST = picture(Color.red, Color.yellow, true);
	static final BufferedImage SECOND = picture(Color.blue, Color.black, false);
	static final BufferedImage FIRST_COPY = picture(Color.red, Color.yellow, true);

	/** The share of the frame that matches the picture (every second pixel is compared). */
	static float share(BufferedImage frame, BufferedImage picture) {
		int n = 0;
		for (int y = 0; y < H; y += 2)
			for (int x = 0; x < W; x += 2) {
				int p = frame.getRGB(x, y), q = picture.getRGB(x, y);
				int d = Math.abs(((p >> 16) & 255) - ((q >> 16) & 255)) + Math.abs(((p >> 8) & 255) - ((q >> 8) & 255))
						+ Math.abs((p & 255) - (q & 255));
				if (d < 30) n++;
			}
		return n / (W * H / 4f);
	}

	static BufferedImage frame(String name, String option, float progress) {
		BufferedImage frame = picture(Color.white, Color.white, true);
		Graphics2D g = frame.createGraphics();
		TransitionManager.prepareTransition(name, option, new Dimension(W, H));
		TransitionManager.paintTransition(g, FIRST, SECOND, name, option, progress, true);
		TransitionManager.finishedTransition(name, option, new Dimension(W, H));
		g.dispose();
		return frame;
	}

	/**
	 * Every transition, with each of its options, starts on the first picture, ends on the
	 * second, halfway shows neither one alone, and leaves the pictures it is given unchanged.
	 */
	@Test
	public void everyTransitionGoesFromFirstToSecondPicture() {
		String[] names = TransitionManager.getNames(false);
		assertTrue(names.length > 30);
		for (int i = 0; i < names.length; i++) {
			String[] options = TransitionManager.getOptions(names[i]);
			if (options.length == 0) options = new String[] { null };
			for (int j = 0; j < options.length; j++) {
				String what = names[i] + " " + options[j];
				assertTrue(what + " first", share(frame(names[i], options[j], 0), FIRST) > .95f);
				BufferedImage middle = frame(names[i], options[j], .5f);
				assertTrue(what + " middle", share(middle, FIRST) < .98f && share(middle, SECOND) < .98f);
				assertTrue(what + " last", share(frame(names[i], options[j], 1), SECOND) > .95f);
				assertEquals(what + " first picture kept", 1, share(FIRST, FIRST_COPY), 0);
			}
		}
	}

	/** The pushed-out picture stays inside the frame, even where the graphics reach further. */
	@Test
	public void pushKeepsThePicturesInTheFrame() {
		BufferedImage wide = new BufferedImage(2 * W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = wide.createGraphics();
		new BasicTransitions().paintTransition(g, FIRST, SECOND, BasicTransitions.PUSH, BasicTransitions.RIGHT, .5f, true);
		g.dispose();
		assertEquals(0, wide.getRGB(W + 10, H / 2));
		assertEquals(FIRST.getRGB(10, H / 2), wide.getRGB(W / 2 + 10, H / 2));
	}
}
