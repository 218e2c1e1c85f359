/*
 * Lets a user pick a Locale from a combo box that lists every locale the JVM reports, sorted by
 * its readable name. The same formatLocale text sets both the sort order and what each list row
 * shows, so the two always agree. Because the box is editable, getSelectedLocale accepts either a
 * listed Locale or typed text, which it reads as language, country and variant codes.
 */
package com.t4l.translate;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public class NewLanguagePanel extends JPanel {
	
	JComboBox languageBox;
	JComboBox countryBox;
	JComboBox variantBox;
	
	Vector locales = new Vector();
	
	public NewLanguagePanel() {
		super(new GridLayout(2, 1));
		Locale[] ls = Locale.getAvailableLocales();
		for(int i = 0; i < ls.length; i++) {
			locales.add(ls[i]);
		}
		
		// Sorted on the formatLocale text rather than on locale codes, so the list reads
		// alphabetically by language name.
		Collections.sort(locales, new LocaleComparator());
		languageBox = new JComboBox(locales);
		// Editable, so getSelectedItem may return a typed String rather than a Locale;
		// getSelectedLocale reads such text as a code like "fr_CA".
		languageBox.setEditable(true);
		languageBox.setRenderer(new LocaleCellRenderer(this));
		
		add( new JLabel("Language"), 0 );
		add( languageBox, 1 );
		
	}
	
	public Locale getSelectedLocale() {
		Object item = languageBox.getSelectedItem();
		if(item instanceof String) {
			// The split limit of 3 keeps later underscores inside the variant: "de_DE_x_y" gives
			// "de", "DE" and "x_y", while "fr" alone gives "fr" with an empty country and variant.
			String[] p = ((String)item).trim().split("_", 3);
			return new Locale(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
		}
		// With nothing selected the item is null, and the cast then returns null.
		return (Locale)item;
	}
	
	public class LocaleComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String s1 = formatLocale((Locale)o1);
			String s2 = formatLocale((Locale)o2);
			return s1.compareTo(s2);
		}
	}
	
	/**
	 * Builds "Language (Country, Variant)". The variant is shown only when a country is present,
	 * and a locale with no country yields just the language name.
	 */
	private String formatLocale(Locale l) {
		String s = l.getDisplayLanguage();
		String c = l.getDisplayCountry();
		String v = l.getDisplayVariant();
		if(c != null && c.length() > 0) {
			s += " (" + c;
			if(v != null && v.length() > 0) {
				s += ", "+v;
			}
			s += ")";
		}
		return s;
	}
	
	static class LocaleCellRenderer extends JLabel implements ListCellRenderer {
		
		final NewLanguagePanel panel;
		
		LocaleCellRenderer(NewLanguagePanel panel) {
			this.panel = panel;
		}
		
		public Component getListCellRendererComponent(JList listbox, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Under the CDE/Motif look and feel, index -1 (the box's own display of the selection)
			// is left transparent; every popup row is opaque.
			if(UIManager.getLookAndFeel().getName().equals("CDE/Motif")) {
				if( index == -1 ) {
					setOpaque(false);
				} else {
					setOpaque(true);
				}
			} else {
				setOpaque(true);
			}
			
			if(value != null && value instanceof Locale) {
				setText( panel.formatLocale((Locale)value) );
				if(isSelected || cellHasFocus) {
					setBackground(UIManager.getColor("ComboBox.selectionBackground"));
					setForeground(UIManager.getColor("ComboBox.selectionForeground"));
				} else {
					setBackground(UIManager.getColor("ComboBox.background"));
					setForeground(UIManager.getColor("ComboBox.foreground"));
				}
			} else {
				setText("");
			}
			return this;
		}
	}
}
