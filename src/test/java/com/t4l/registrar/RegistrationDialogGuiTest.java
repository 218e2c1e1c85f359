package com.t4l.registrar;

import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.t4l.frames.FRRegistrar;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;

public class RegistrationDialogGuiTest {

	/** The animation program's registrar refuses a made-up code: an error shows, the dialog stays and the trial goes on as it was. */
	@Test
	public void aMadeUpCodeIsRefused() throws Exception {
		PreferenceManager.initialize("Frames Prefs.pref", "sysclock.cfg");
		final FRRegistrar r = FRRegistrar.global;
		String text = r.getText();
		String stored = PreferenceManager.roaming.getString("Frames.registrationKey", null);
		assertFalse(r.isRegistered());

		final RegistrationDialog d = new RegistrationDialog(null, r);
		d.nameField.setText("Ann Example");
		d.codeField.setText("ABCD-1234-EFGH");
		d.onlineBox.setSelected(false);
		SwingUtilities.invokeLater(new Runnable() { public void run() { d.register(); } });
		Dialog error = null;
		for (int i = 0; i < 400 && error == null; i++) {
			Thread.sleep(25);
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof Dialog && all[j].isShowing() && MessageDialog.WARNING_TITLE_TEXT.equals(((Dialog) all[j]).getTitle())) error = (Dialog) all[j];
		}
		assertNotNull("an error shows", error);
		final Dialog shown = error;
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { shown.setVisible(false); } });
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });

		assertTrue("a refused code leaves the dialog open", d.isDisplayable());
		assertFalse(r.isRegistered());
		assertEquals(text, r.getText());
		assertEquals(stored, PreferenceManager.roaming.getString("Frames.registrationKey", null));
		d.dispose();
	}
}
