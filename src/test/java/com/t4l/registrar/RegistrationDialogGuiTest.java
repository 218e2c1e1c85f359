package com.t4l.registrar;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class RegistrationDialogGuiTest {

	static class TestRegistrar extends Registrar {
		boolean lockedDown;
		String code, name;

		public String register(String code, String name, boolean online) {
			this.code = code;
			this.name = name;
			return "VALID".equals(code) ? null : "Wrong code";
		}
		public BufferedImage getImage() { return null; }
		public String getCompletionURL() { return "http://localhost/"; }
		public String getText() { return "Trial"; }
		public String getApplicationName() { return "Test"; }
		public boolean isRegistered() { return code != null; }
		public boolean canRegister() { return true; }
		public boolean isLockedDown() { return lockedDown; }
	}

	/** The code and the name go to the registrar in the order its register method takes them. */
	@Test
	public void registerPassesCodeThenName() {
		TestRegistrar r = new TestRegistrar();
		RegistrationDialog d = new RegistrationDialog(null, r);
		assertEquals(Registrar.strings.get("RegistrationDialog.Continue"), d.closeButton.getText());
		d.nameField.setText("Ann Example");
		d.codeField.setText(" VALID ");
		d.onlineBox.setSelected(false);
		d.register();
		assertEquals("VALID", r.code);
		assertEquals("Ann Example", r.name);
		assertFalse("an accepted code closes the dialog", d.isDisplayable());

		r.lockedDown = true;
		assertEquals("once locked down the only way out is quitting", Registrar.strings.get("RegistrationDialog.Quit"),
			new RegistrationDialog(null, r).closeButton.getText());
	}
}
