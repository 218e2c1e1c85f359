/*
 * Types a made-up code into the registration dialog, runs register on the event thread and waits
 * for the warning dialog to appear. It then hides the warning and checks that nothing changed: the
 * dialog is still open, the registrar is not registered, its text is the same, and no key is
 * stored in the roaming preferences.
 */
package com.t4l.registrar;

import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.frames.FRRegistrar;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;

public class RegistrationDialogGuiTest {

	/** The animation program's registrar refuses a made-up code; the dialog stays and the trial is as it was. */
	@Test
	public void aMadeUpCodeIsRefused() throws Exception {
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		FRRegistrar r = FRRegistrar.global;
		String text = r.getText();
		final RegistrationDialog d = new RegistrationDialog(null, r);
		d.nameField.setText("Ann");
		d.codeField.setText("ABCD-1234-EFGH");
		// register runs on the event thread, so this thread stays free to look for the warning
		// while it shows.
		SwingUtilities.invokeLater(new Runnable() { public void run() { d.register(); } });
		Window error = null;
		// At most 400 tries of 25 ms, about ten seconds.
		for (int i = 0; i < 400 && error == null; i++) {
			Thread.sleep(25);
			for (Window w : Window.getWindows())
				if (w instanceof java.awt.Dialog && w.isShowing() && MessageDialog.WARNING_TITLE_TEXT.equals(((java.awt.Dialog) w).getTitle())) error = w;
		}
		assertNotNull("an error shows", error);
		error.setVisible(false);
		// The empty task waits until the event thread has handled everything queued so far,
		// including the effects of hiding the warning, before the checks below run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertTrue("a refused code leaves the dialog open", d.isDisplayable());
		assertFalse(r.isRegistered());
		assertEquals(text, r.getText());
		assertNull(PreferenceManager.roaming.getString("Frames.registrationKey", null));
		d.dispose();
	}
}
