/*
 * Lets the user pick the UI locale from a combo box in the general group, stored under
 * Strings.LOCALE_KEY in PreferenceManager.roaming. The combo items are localized labels held in
 * fields. load maps the stored locale code to a label, and getValue maps the selected label back
 * to a code. isDirty and save both go through getValue, so the two mappings have to be changed
 * together.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Preference to select the language of the UI.
 * 
 */
public class LanguagePreference extends Preference {
	JLabel label;
	JTextArea message;
	JComboBox box;
	String languageDefault;
	String languageEnUk;
	String languageEnUs;
	String languagePl;
	String languageSp;
	JPanel panel;

	public LanguagePreference() {
		super(Messages.getString("Preference.Language"), GENERAL_GROUP); //$NON-NLS-1$
		
		label = new JLabel(Messages.getString("prefsLanguageLabel")); //$NON-NLS-1$
		message = new JTextArea(Messages.getString("prefsLanguageMessage")); //$NON-NLS-1$
		box = new JComboBox();
		languageDefault = Messages.getString("prefsLanguageDefault"); //$NON-NLS-1$
		languageEnUk = Messages.getString("prefsLanguageOptionEnUk"); //$NON-NLS-1$
		languageEnUs = Messages.getString("prefsLanguageOptionEnUs"); //$NON-NLS-1$
		languagePl = Messages.getString("prefsLanguageOptionPl"); //$NON-NLS-1$
		languageSp = Messages.getString("prefsLanguageOptionSp"); //$NON-NLS-1$
		
		// Giving the text area the label's font and turning off its opaque background makes the
		// message read like label text.
		message.setFont(label.getFont());
		message.setOpaque(false);
		panel = new JPanel(new GridBagLayout());
		
		box.addItem(languageDefault);
		box.addItem(languageEnUk);
		box.addItem(languageEnUs);
		box.addItem(languageSp);
		
		// The label and box sit on row 0 next to a filler JPanel with weightx 1, which takes the
		// spare width and keeps them at the left. The message spans all three columns on row 1.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 3);
		c.weightx = 0;
		c.weighty = 1;
		panel.add(label, c);
		c.insets = new Insets(0, 3, 0, 0);
		c.gridx++;
		panel.add(box, c);
		c.weightx = 1;
		c.gridx++;
		panel.add(new JPanel(), c);
		c.insets = new Insets(3, 0, 0, 0);
		c.gridx = 0;
		c.gridy++;
		c.weightx = 0;
		c.gridwidth = 3;
		panel.add(message, c);
	}

	/**
	 * This is dirty when the code for the current selection differs from the stored code, for
	 * example a stored LOCALE_ENGLISH while the UK label is selected.
	 */
	public boolean isDirty() {
		String locale = 
			PreferenceManager.roaming.getString(
				Strings.LOCALE_KEY, 
				Strings.LOCALE_DEFAULT
		);
		if (!getValue().equals(locale)) {
			return true;
		}
		return false;
	}
	
	public void load() {
		String locale = 
			PreferenceManager.roaming.getString(
				Strings.LOCALE_KEY, 
				Strings.LOCALE_DEFAULT
		);
		// A stored code that matches none of these branches leaves the box's current selection as
		// it was.
		if (locale.equals(Strings.LOCALE_DEFAULT)) {
			box.setSelectedItem(languageDefault);
		}
		else if (locale.equals(Strings.LOCALE_ENGLISH_UK)) {
			box.setSelectedItem(languageEnUk);
		}
		else if (locale.equals(Strings.LOCALE_ENGLISH)) {
			box.setSelectedItem(languageEnUs);
		}
		else if (locale.equals(Strings.LOCALE_POLISH)) {
			box.setSelectedItem(languagePl);
		}
		else if (locale.equals(Strings.LOCALE_SPANISH)) {
			box.setSelectedItem(languageSp);
		}
	}
	
	/**
	 * Labels are compared with equals, and a selection that matches no branch maps to
	 * LOCALE_DEFAULT.
	 */
	private String getValue() {
		String sel = (String)box.getSelectedItem();
		String val = null;
		if (sel.equals(languageDefault)) {
			val = Strings.LOCALE_DEFAULT;
		}
		else if (sel.equals(languageEnUk)) {
			val = Strings.LOCALE_ENGLISH_UK;
		}
		else if (sel.equals(languageEnUs)) {
			val = Strings.LOCALE_ENGLISH;
		}
		else if (sel.equals(languagePl)) {
			val = Strings.LOCALE_POLISH;
		}
		else if (sel.equals(languageSp)) {
			val = Strings.LOCALE_SPANISH;
		}
		else {
			val = Strings.LOCALE_DEFAULT;
		}
		return val;
	}

	public boolean save() {
		PreferenceManager.roaming.setString(Strings.LOCALE_KEY, getValue());
		return true;
	}

	public JPanel getPanel() {
		return panel;
	}
}
