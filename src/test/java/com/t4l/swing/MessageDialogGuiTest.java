package com.t4l.swing;

import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MessageDialogGuiTest {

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
		JDialog dialog = null;
		for (int i = 0; i < 400 && dialog == null; i++) {
			Thread.sleep(25);
			Window[] w = Window.getWindows();
			for (int a = 0; a < w.length; a++)
				if (w[a] instanceof JDialog && w[a].isShowing()) dialog = (JDialog) w[a];
		}
		assertNotNull("the error dialog is showing", dialog);
		final MessagePanel panel = (MessagePanel) dialog.getContentPane().getComponent(0);
		assertEquals(1, panel.buttons.length);
		final JButton ok = panel.buttons[0];
		assertEquals(MessageDialog.OK_TEXT, ok.getText());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ok.doClick();
			}
		});
		for (int i = 0; i < 400 && !returned[0]; i++) Thread.sleep(25);
		assertTrue("the dialog returned", returned[0]);
		assertFalse(dialog.isShowing());
	}
}
