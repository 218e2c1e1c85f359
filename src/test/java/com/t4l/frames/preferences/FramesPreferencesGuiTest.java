/*
 * Opens the preferences dialog for the frame and movie settings, types new values into its fields
 * on the event thread, presses OK, and checks that the roaming preference store now holds them
 * under their keys.
 */
package com.t4l.frames.preferences;

import static org.junit.Assert.*;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FramesPreferencesGuiTest {

	/** OK in the animation program's preferences dialog stores what was typed, though no preference says it is dirty. */
	@Test(timeout = 60000)
	public void okStoresTheChangedValues() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("Frames Prefs", null);
		final FramePreference frames = new FramePreference();
		final MoviePreference movie = new MoviePreference();
		final PreferenceDialog prefs = new PreferenceDialog(null, new Preference[] {frames, movie});
		// Posted with invokeLater because the modal dialog blocks its caller; the test thread then
		// polls every 50 ms for a showing Dialog.
		SwingUtilities.invokeLater(new Runnable() { public void run() { prefs.showDialog(null, "Preferences", true, true); } });
		Dialog d = null;
		while (d == null) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) d = (Dialog) w;
		}
		final AbstractButton ok = findButton(d, Messages.getString("SaveablePanel.OKButton"));
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			frames.transitionRate.getTextField().setText("12");
			frames.frameTicks.getTextField().setText("2");
			movie.widthField.setInt(640);
			movie.heightField.setInt(480);
			// Clicked in the same event-thread task as the edits, so the values are typed before
			// OK reads them.
			ok.doClick();
		} });
		assertFalse(d.isShowing());
		assertEquals(12, PreferenceManager.roaming.getInt("Frames.transitionRate", 24));
		// Read back as a float, so the typed 2 comes back as 2.0 and the default of 0.5 is not
		// used.
		assertEquals(2f, PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5f), 0);
		assertEquals(new Dimension(640, 480), PreferenceManager.roaming.getDimension("Frames.frameDimension", null));
	}

	/**
	 * Depth-first search for a button with exactly the given text; returns the first match or
	 * null.
	 */
	static AbstractButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = findButton((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
