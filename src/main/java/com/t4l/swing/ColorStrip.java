package com.t4l.swing;

import java.awt.Color;

import com.t4l.plaf.ColorStripSliderUI;

/**
 * A slider that picks a color on the strip from one color to another: its
 * minimum is the first color, its maximum the second.
 */
public class ColorStrip extends BetterSlider {
	private static final long serialVersionUID = 1L;

	Color color1, color2;

	public ColorStrip(int min, int max, Color color1, Color color2) {
		// Starts at color1.
		super(min, max, min);
		this.color1 = color1;
		this.color2 = color2;
		setUI(new ColorStripSliderUI(this, color1, color2, false));
	}

	float getFraction() {
		int range = getMaximum() - getMinimum();
		// A zero range gives 0, meaning color1, instead of dividing by zero.
		return range == 0 ? 0 : (float) (getValue() - getMinimum()) / range;
	}

	/** The color at the slider's position. */
	public Color getColor() {
		float f = getFraction();
		return new Color(mix(color1.getRed(), color2.getRed(), f), mix(color1.getGreen(), color2.getGreen(), f),
				mix(color1.getBlue(), color2.getBlue(), f), mix(color1.getAlpha(), color2.getAlpha(), f));
	}

	static int mix(int a, int b, float f) {
		// Example: mixing 0 and 255 at 0.5 gives 128, since 127.5 rounds up.
		return Math.round(a + (b - a) * f);
	}

	/** Moves the slider to the color of the strip nearest the given color. */
	public void setColor(Color c) {
		// Projects c onto the RGB line from color1 to color2. Alpha is ignored.
		float[] d = new float[] { color2.getRed() - color1.getRed(), color2.getGreen() - color1.getGreen(),
				color2.getBlue() - color1.getBlue() };
		float[] v = new float[] { c.getRed() - color1.getRed(), c.getGreen() - color1.getGreen(),
				c.getBlue() - color1.getBlue() };
		float dd = d[0] * d[0] + d[1] * d[1] + d[2] * d[2];
		// Equal end colors give 0. Example: on a black-to-white strip, a gray of 128 gives
		// 128/255, about 0.5.
		float f = dd == 0 ? 0 : (v[0] * d[0] + v[1] * d[1] + v[2] * d[2]) / dd;
		// Colors beyond either end clamp to that end.
		f = Math.max(0, Math.min(1, f));
		setValue(getMinimum() + Math.round(f * (getMaximum() - getMinimum())));
	}
}
