package com.t4l.text.effects;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.text.AttributedString;

import org.junit.Test;

/**
 * Laying out the text of a text effect.
 */
public class BasicTextEffectsTest {

	/** A word wider than the box is broken, and the text after it is still laid out. */
	@Test
	public void wordWiderThanTheBox() {
		String text = "a Supercalifragilisticexpialidocious word";
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// 40 is the box width, far narrower than the long word, which therefore has to be broken.
		TextLayout[] tl = new BasicTextEffects().getLayouts(g, new AttributedString(text), 40);
		g.dispose();
		// The character counts of all layouts add up to the text length only if nothing after the
		// broken word is dropped.
		int chars = 0;
		for (int i = 0; i < tl.length; i++)
			chars += tl[i].getCharacterCount();
		assertEquals(text.length(), chars);
	}
}
