/*
 * Runs TabbedComponentPanel's own main on the event thread and finds the frame it opened by the
 * title "Tab Test". It checks the tab count and, by painting the panel into an image, the colours
 * around and inside the main panel, then disposes the frame.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class TabbedComponentPanelGuiTest {

	@Test
	public void mainOpensAWindowOfFourTabs() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TabbedComponentPanel.main(new String[0]);
			}
		});
		JFrame frame = null;
		// getFrames covers every frame made in this program, so the title and visibility pick out
		// the one main opened.
		Frame[] frames = Frame.getFrames();
		for (int a = 0; a < frames.length; a++) {
			if ("Tab Test".equals(frames[a].getTitle()) && frames[a].isVisible()) frame = (JFrame) frames[a];
		}
		assertNotNull("the window is showing", frame);
		// The tab panel is expected to be the first child of the frame's content pane.
		final TabbedComponentPanel tabs = (TabbedComponentPanel) frame.getContentPane().getComponent(0);
		assertEquals(4, tabs.getTabCount());
		// the look frames the main panel in gray, and the first tab's panel (blue to green) shows in it
		final BufferedImage bi = new BufferedImage(tabs.getWidth(), tabs.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tabs.paint(bi.createGraphics());
			}
		});
		Rectangle r = tabs.mainPanel.getBounds();
		// One pixel left of the main panel, at its vertical middle, falls on the gray frame line.
		assertEquals(Color.gray.getRGB(), bi.getRGB(r.x - 1, r.y + r.height / 2));
		Color centre = new Color(bi.getRGB(r.x + r.width / 2, r.y + r.height / 2));
		// A blue-to-green fill has no red, and halfway across both blue and green are above 64.
		assertEquals(0, centre.getRed());
		assertTrue(centre.getBlue() > 64 && centre.getGreen() > 64);
		frame.dispose();
	}
}
