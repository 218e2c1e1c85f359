package com.t4l.text;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;

import org.junit.Test;

/**
 * Styling the text of a text box, as the text tools do.
 */
public class ParagraphTest {

	static AttributedCharacterIterator at(Paragraph p, int index) {
		AttributedCharacterIterator i = p.createAttributedString().getIterator();
		i.setIndex(index);
		return i;
	}

	/** Underlined text made bold afterwards stays underlined. */
	@Test
	public void boldKeepsUnderline() {
		Paragraph p = new Paragraph("Hello world");
		p.setAttributes(0, 5, null, null, null, -1, null, null, null, null, null, Boolean.TRUE, null, null);
		p.setAttributes(0, 5, null, null, null, -1, Boolean.TRUE, null, null, null, null, null, null, null);
		AttributedCharacterIterator i = at(p, 2);
		assertTrue(((Font)i.getAttribute(TextAttribute.FONT)).isBold());
		assertEquals(TextAttribute.UNDERLINE_ON, i.getAttribute(TextAttribute.UNDERLINE));
	}

}
