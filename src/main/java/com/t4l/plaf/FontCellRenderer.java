package com.t4l.plaf;

import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Renders a list of font names (or fonts) in a combo box, each name in its own
 * font; the closed combo box shows the chosen name in the box's font.
 */
public class FontCellRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	JComboBox comboBox;
	/**
	 * Each name's font is built once, at the combo box's size at that moment. A later size change
	 * does not rebuild it.
	 */
	Hashtable fonts = new Hashtable();

	public FontCellRenderer(JComboBox comboBox) {
		this.comboBox = comboBox;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		String name = value instanceof Font ? ((Font) value).getFamily() : String.valueOf(value);
		super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
		// Index -1 is the closed box, which always uses the box's own font.
		if (index < 0) {
			setFont(comboBox.getFont());
		} else {
			Font font = (Font) fonts.get(name);
			if (font == null) {
				int size = comboBox.getFont().getSize();
				// A Font item is resized to the box's size. A name builds a plain font of that
				// family.
				font = value instanceof Font ? ((Font) value).deriveFont((float) size) : new Font(name, Font.PLAIN, size);
				// a font that cannot show its own name is shown in the box's font
				if (font.canDisplayUpTo(name) != -1)
					font = comboBox.getFont();
				fonts.put(name, font);
			}
			setFont(font);
		}
		return this;
	}
}
