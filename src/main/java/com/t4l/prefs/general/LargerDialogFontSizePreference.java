/*
 * Offers a checkbox that sets the dialog font either to the Panel.font size read from UIManager at
 * construction or to that size plus 4. The value is stored as "dialog.font.size" in
 * PreferenceManager.nonroaming. The box is ticked whenever the stored size is larger than the
 * captured default.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class LargerDialogFontSizePreference extends Preference {
	JPanel panel;
	JCheckBox largeDialogFont;
	private final float defaultFontSize;

	public LargerDialogFontSizePreference() {
		super(Messages.getString("Preference.DialogFontSize"), GENERAL_GROUP); //$NON-NLS-1$
		largeDialogFont = new JCheckBox(Messages.getString("prefsLargerFontSize")); //$NON-NLS-1$
		defaultFontSize = UIManager.getFont("Panel.font").getSize2D();
		
		panel = new JPanel();
		panel.add(largeDialogFont);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() throws Exception {
		// The checkbox is disabled when the non-roaming store's canWrite reports false.
		largeDialogFont.setEnabled(
			PreferenceManager.nonroaming.canWrite()
		);
		largeDialogFont.setSelected(
			PreferenceManager.nonroaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize
		);
	}

	public boolean isDirty() {
		boolean largerFont = PreferenceManager.nonroaming.getFloat("dialog.font.size", defaultFontSize) > defaultFontSize;
		if (largeDialogFont.isSelected() != largerFont) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean save() throws Exception {
		if (largeDialogFont.isSelected()) {
			// For example, a 12-point default is saved as 16 here, and unticking writes 12 back.
			PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize + 4f);
		}
		else {
			PreferenceManager.nonroaming.setFloat("dialog.font.size", defaultFontSize);
		}
		return true;
	}
}
