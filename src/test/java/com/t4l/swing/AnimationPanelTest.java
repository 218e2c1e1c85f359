/*
 * Plays a text-effect animation in an AnimationPanel and polls the panel's current frame until it
 * reaches the last one, then checks the frame count.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import com.t4l.text.effects.TextEffectAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class AnimationPanelTest {

	/** A 4 s text effect plays to its last frame, each frame timed in the effect's own time scale. */
	@Test(timeout = 60000)
	public void fourSecondTextEffectPlaysToItsEnd() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.black, 160, 120);
		VisualTextBox text = new VisualTextBox("The End", false);
		canvas.add(text);
		final AnimationPanel panel = new AnimationPanel(new TextEffectAnimation(null, text, "Credits", "Up", 4f), false, false);
		final int[] frame = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { panel.start(); } });
		// The test's timeout ends the loop if playback stalls before the last frame.
		while (frame[0] < panel.getAnimation().getFrameCount() - 1) {
			Thread.sleep(50);
			// panel.frame is read on the event thread, which is the thread that advances it.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { frame[0] = panel.frame; } });
		}
		// 4 seconds at 24 frames a second, plus one frame: 97.
		assertEquals(4 * 24 + 1, panel.getAnimation().getFrameCount());
	}
}
