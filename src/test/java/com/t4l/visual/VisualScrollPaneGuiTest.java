package com.t4l.visual;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class VisualScrollPaneGuiTest {

	/** A pane painted with its scrollbars, then copied; neither is kept once it is dropped. */
	static WeakReference[] paintAndClonePane(final BufferedImage bi) throws Exception {
		final WeakReference[] refs = new WeakReference[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				VisualShape s = new VisualShape(new Rectangle(0, 0, 600, 600), true);
				s.setFill(Color.blue);
				VisualScrollPane pane = VisualScrollPane.create(s, true, true, null);
				Graphics2D g = bi.createGraphics();
				g.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS, VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
				pane.paint(g, false, true);
				g.dispose();
				refs[0] = new WeakReference(pane);
				refs[1] = new WeakReference(pane.clone());
			}
		});
		return refs;
	}

	@Test
	public void droppedPanesAreFreed() throws Exception {
		BufferedImage bi = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
		WeakReference[] refs = paintAndClonePane(bi);
		// the vertical scrollbar is painted along the right edge, over the blue child
		assertEquals(Color.blue.getRGB(), bi.getRGB(100, 100));
		assertTrue(bi.getRGB(192, 100) != Color.blue.getRGB());
		// Swing itself keeps the scrollbar painted last, so another pane is painted after the first
		paintAndClonePane(bi);
		for (int i = 0; i < 50 && (refs[0].get() != null || refs[1].get() != null); i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(refs[0].get());
		assertNull(refs[1].get());
	}
}
