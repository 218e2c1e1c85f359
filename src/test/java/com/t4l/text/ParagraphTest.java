/*
 * Tests styling, pasting, saving and serialization of Paragraph and ParagraphElement. Styling goes
 * through setAttributes, which is passed null, and -1 in the sixth slot, for every attribute a
 * call does not set. Results are read back through the attributed string that at() positions on
 * one character index.
 */
package com.t4l.text;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.AttributedCharacterIterator;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.Test;

/**
 * Styling the text of a text box, as the text tools do.
 */
public class ParagraphTest {

	/**
	 * Builds a new attributed string on every call, so it reflects the paragraph as it is now.
	 */
	static AttributedCharacterIterator at(Paragraph p, int index) {
		AttributedCharacterIterator i = p.createAttributedString().getIterator();
		i.setIndex(index);
		return i;
	}

	/** Underlined text made bold afterwards stays underlined. */
	@Test
	public void boldKeepsUnderline() {
		Paragraph p = new Paragraph("Hello world");
		// TRUE in the twelfth slot sets underline and, on the next call, TRUE in the seventh sets
		// bold. Applying the underline first checks that the later bold call keeps it.
		p.setAttributes(0, 5, null, null, null, -1, null, null, null, null, null, Boolean.TRUE, null, null);
		p.setAttributes(0, 5, null, null, null, -1, Boolean.TRUE, null, null, null, null, null, null, null);
		AttributedCharacterIterator i = at(p, 2);
		assertTrue(((Font)i.getAttribute(TextAttribute.FONT)).isBold());
		assertEquals(TextAttribute.UNDERLINE_ON, i.getAttribute(TextAttribute.UNDERLINE));
	}

	/** Bold text pasted at the end of styled text stays bold. */
	@Test
	public void pasteAtEndKeepsItsStyle() {
		Paragraph p = new Paragraph("Hello");
		// 24 in the sixth slot applies to all of "Hello". Index 7 falls inside the pasted " world"
		// and index 2 inside "Hello".
		p.setAttributes(0, 5, null, null, null, 24, null, null, null, null, null, null, null, null);
		Paragraph pasted = new Paragraph(" world");
		pasted.setAttributes(0, 6, null, null, null, -1, Boolean.TRUE, null, null, null, null, null, null, null);
		p.insert(pasted, 5);
		assertEquals("Hello world", p.getText());
		assertTrue(((Font)at(p, 7).getAttribute(TextAttribute.FONT)).isBold());
		assertFalse(((Font)at(p, 2).getAttribute(TextAttribute.FONT)).isBold());
	}

	/** A save whose writing fails says so. */
	@Test
	public void failedSaveSaysSo() {
		Paragraph p = new Paragraph("Hello");
		// This kit's write always throws, so save must report failure by returning false.
		p.RTFKit = new RTFEditorKit() {
			public void write(OutputStream out, Document doc, int pos, int len) throws IOException {
				throw new IOException("disk full");
			}
		};
		// The file is deleted afterwards only if it did not exist before the test, so a file
		// already there is left alone.
		File file = new File("/untitled.rtf");
		boolean existed = file.exists();
		try {
			assertFalse(p.save(true));
		} finally {
			if (!existed) file.delete();
		}
	}

	/** An element copied as the clipboard and undo copy it keeps its name and user object. */
	@Test
	public void copiedElementKeepsNameAndUserObject() throws Exception {
		ParagraphElement e = new ParagraphElement("Title");
		e.setUserObject("data");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Serializes the element to bytes and reads it back as a separate object.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(e);
		out.close();
		ParagraphElement copy = (ParagraphElement)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Title", copy.getName());
		assertEquals("data", copy.getUserObject());
	}
}
