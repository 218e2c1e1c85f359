package com.t4l.plaf;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JSlider;

import org.junit.Test;

public class IncrementalSliderUITest {

	/** Paints the slider, at the given size, into a new image. */
	static BufferedImage paint(JSlider slider, int width, int height) {
		slider.setSize(width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		slider.paint(g);
		g.dispose();
		return image;
	}

	/** A vertical slider's wedge is wide at the top, where its maximum is. */
	@Test
	public void verticalWedgeWidensTowardTheMaximum() {
		JSlider slider = new JSlider(JSlider.VERTICAL, 0, 100, 0);
		slider.setUI(new IncrementalSliderUI(slider, false));
		BufferedImage image = paint(slider, 40, 200);
		assertEquals(Color.black.getRGB(), image.getRGB(12, 2));
	}

	/** A slider that has focus when first painted gets a ring around its wedge. */
	@Test
	public void focusRingOnTheFirstPaint() {
		JSlider slider = new JSlider() {
			public boolean hasFocus() {
				return true;
			}
		};
		slider.setUI(new IncrementalSliderUI(slider, false));
		BufferedImage image = paint(slider, 200, 40);
		// just above the wide end of the wedge, against the background far from it
		assertTrue(image.getRGB(198, 8) != image.getRGB(5, 2));
	}
}
