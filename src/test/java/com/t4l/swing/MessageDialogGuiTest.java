/*
 * Opens message dialogs on the event thread and, from the test thread, finds the showing JDialog
 * among all windows. It presses the dialog's buttons on the event thread. A flag set right after
 * each show call marks when that call has returned. The second test swaps
 * PreferenceManager.roaming for an in-memory instance and restores it in finally, so the
 * remembered answer stays out of the real preferences.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import java.awt.Window;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.prefs.PreferenceManager;

public class MessageDialogGuiTest {

	/** Waits up to ten seconds for a dialog to show, and gives it, or null. */
	private static JDialog showingDialog() throws InterruptedException {
		// 400 polls of 25 ms give the ten seconds.
		for (int i = 0; i < 400; i++) {
			Thread.sleep(25);
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++)
				if (w[a] instanceof JDialog && w[a].isShowing()) return (JDialog) w[a];
		}
		return null;
	}

	/** An error dialog gets one OK button, and that button closes it. */
	@Test
	public void errorDialogClosesWithItsOkButton() throws Exception {
		final boolean[] returned = new boolean[1];
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MessageDialog.showErrorDialog(null, "Something went wrong.");
				returned[0] = true;
			}
		});
		JDialog dialog = showingDialog();
		assertNotNull("the error dialog is showing", dialog);
		// The dialog's content pane is expected to hold its MessagePanel as the first child.
		final MessagePanel panel = (MessagePanel) dialog.getContentPane().getComponent(0);
		assertEquals(1, panel.buttons.length);
		final JButton ok = panel.buttons[0];
		assertEquals(MessageDialog.OK_TEXT, ok.getText());
		// The click runs on the event thread, like any user input.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ok.doClick();
			}
		});
		// Waits up to ten seconds for the event-thread task to get past the show call.
		for (int i = 0; i < 400 && !returned[0]; i++) Thread.sleep(25);
		assertTrue("the dialog returned", returned[0]);
		assertFalse(dialog.isShowing());
	}

	/** OK with "don't show again" ticked is remembered as OK, so later calls also return true. */
	@Test
	public void dontShowAgainRemembersTheChosenButton() throws Exception {
		PreferenceManager old = PreferenceManager.roaming;
		// Empty Properties means no answer is stored under "test.goOn", so the dialog does show.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		try {
			final boolean[] result = new boolean[2];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					result[0] = MessageDialog.showWarningDialog(null, "Go on?", null, "test.goOn", true);
					result[1] = true;
				}
			});
			JDialog dialog = showingDialog();
			assertNotNull("the warning dialog is showing", dialog);
			final MessagePanel panel = (MessagePanel) dialog.getContentPane().getComponent(0);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					panel.dontShowAgain.setSelected(true);
					// buttons[1] is taken as OK, since the result checked below must be true.
					panel.buttons[1].doClick();
				}
			});
			for (int i = 0; i < 400 && !result[1]; i++) Thread.sleep(25);
			assertTrue("the dialog returned", result[1]);
			assertTrue(result[0]);
			// With the answer now remembered under the same key, this call is expected to give
			// true again.
			assertTrue(MessageDialog.showWarningDialog(null, "Go on?", null, "test.goOn", true));
		} finally {
			PreferenceManager.roaming = old;
		}
	}
}
