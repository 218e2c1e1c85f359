/*
 * Round-trips an image through the system clipboard: a 7x5 ARGB picture with one red pixel must
 * paste back as an image of the same size with the same pixel.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class ClipboardManagerGuiTest {

	@Test
	public void anImageCopiedToTheSystemClipboardPastesBack() {
		BufferedImage bi = new BufferedImage(7, 5, BufferedImage.TYPE_INT_ARGB);
		// Fully opaque red, so alpha is checked as well as color.
		bi.setRGB(2, 3, 0xffff0000);
		assertTrue(ClipboardManager.setClipboardContents(bi));
		Object pasted = ClipboardManager.getClipboardContents(new String[] { ClipboardManager.TYPE_IMAGE });
		assertTrue(pasted instanceof BufferedImage);
		BufferedImage p = (BufferedImage) pasted;
		assertEquals(7, p.getWidth());
		assertEquals(5, p.getHeight());
		assertEquals(0xffff0000, p.getRGB(2, 3));
	}
}
