/*
 * Tests the marquee tool through a real canvas panel. Each test builds a fresh editor, canvas and
 * image with openInMarqueeMode, then drives the MarqueeListener that the panel registered. The
 * first test follows one selection through lift, put back, undo and crop. The second checks that a
 * crop away from the origin keeps the selected pixels.
 */
package com.t4l.visual.controls;

import static org.junit.Assert.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.SimpleDocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.junit.Test;

public class MarqueeListenerGuiTest {

	private ActionManager actions;
	private VisualCanvas canvas;
	private VisualImage image;
	private MarqueeListener marquee;

	/** A 100x80 canvas holding a red image, with a blue block where given, in a panel set to marquee mode. */
	private void openInMarqueeMode(Rectangle blue) {
		// the programs set up their preferences before any panel is made
		if (PreferenceManager.roaming == null) PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		actions = new ActionManager();
		SimpleDocumentEditor docEditor = new SimpleDocumentEditor(null, new SimpleSelectionModel(), actions,
				new PreferenceManager("test", new Properties()), null);
		actions.setDocumentEditor(docEditor);
		canvas = new VisualCanvas(Color.white, 100, 80);
		BufferedImage bi = new BufferedImage(100, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 100, 80);
		g.setColor(Color.blue);
		if (blue != null) g.fill(blue);
		g.dispose();
		image = new VisualImage(bi);
		canvas.add(image);
		VisualCanvasPanel vcp = new VisualCanvasPanel(docEditor, canvas);
		// The editor was made without a repaintable, so it takes the panel's once the panel
		// exists.
		docEditor.setRepaintable(vcp.getRepaintable());
		// The listener is fetched from the editor by its class name, so it can only be found after
		// the panel above has been built.
		marquee = (MarqueeListener) docEditor.get(MarqueeListener.class.getName(), null);
		assertNotNull("the panel registers its marquee listener", marquee);
		vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
	}

	/** A marquee lifts pixels out of an image; putting them back, undo and crop follow it. */
	@Test
	public void marqueeLiftsPutsBackAndCrops() throws Exception {
		openInMarqueeMode(null);

		assertFalse(marquee.hasSelection());
		assertFalse(marquee.getCropMenuItem().isEnabled());
		assertTrue(marquee.select(image, new Rectangle(10, 10, 30, 20)));
		assertTrue(marquee.hasSelection());
		assertTrue(marquee.getCropMenuItem().isEnabled());
		ImageSelection selection = marquee.getImageSelection();
		assertEquals(new Rectangle(10, 10, 30, 20), selection.getShape().getBounds());
		// Alpha is the top eight bits of an ARGB pixel. A value of 0 at (20,15), which lies inside
		// 10..40 by 10..30, means the lifted area is fully transparent.
		assertEquals("the lifted pixels leave a hole", 0, image.getBufferedImage().getRGB(20, 15) >>> 24);

		assertTrue(marquee.commit());
		assertFalse(marquee.hasSelection());
		assertEquals("the pixels are back", Color.red.getRGB(), image.getBufferedImage().getRGB(20, 15));

		// Undo reverses the commit, not the select, so the lifted pixels become a selection again.
		actions.undo();
		assertTrue("undo lifts them again", marquee.hasSelection());

		assertTrue(marquee.crop());
		// Cropping resizes the canvas to the 30 by 20 selection.
		assertEquals(30, canvas.getWidth());
		assertEquals(20, canvas.getHeight());
	}

	/** Cropping to a marquee away from the canvas origin keeps the marqueed area. */
	@Test
	public void cropKeepsTheMarqueedArea() throws Exception {
		openInMarqueeMode(new Rectangle(40, 30, 30, 20));

		assertTrue(marquee.select(image, new Rectangle(40, 30, 30, 20)));
		assertTrue(marquee.crop());
		BufferedImage out = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
		canvas.paint(out);
		// After the crop, the canvas's origin is the old (40,30), so output pixel (15,10) is the
		// old (55,40). That point lies inside the blue block, which spans 40..70 by 30..50.
		assertEquals(Color.blue.getRGB(), out.getRGB(15, 10));
	}
}
