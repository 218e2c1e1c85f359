package com.t4l.plaf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Renders list items that are labels themselves (such as <code>FileLabels</code>):
 * each cell shows the item's icon and (optionally) its text, in the list's
 * selection colors. Other items show as their <code>toString()</code>.
 * <P>In a list that wraps (a grid of thumbnails) the text goes under the icon.
 */
public class ListCellRendererUI implements ListCellRenderer {
	/** The background of selected cells while the list does not have the focus. */
	protected Color lightSelectedColor = new Color(220, 228, 240);

	/**
	 * This one label is returned for every cell. Each call must therefore set every property it
	 * uses, or the previous cell's value carries over.
	 */
	protected JLabel renderer = new JLabel();
	boolean showText;

	public ListCellRendererUI() {
		this(true, 1);
	}

	/**
	 * @param showText whether the cells show the items' text as well as their icons.
	 * @param inset the empty space around each cell's contents, in pixels.
	 */
	public ListCellRendererUI(boolean showText, int inset) {
		this.showText = showText;
		renderer.setOpaque(true);
		renderer.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// Only VERTICAL lists count as non-wrapping. Both wrap orientations center the icon and
		// put the text below it.
		boolean wrapping = list.getLayoutOrientation() != JList.VERTICAL;
		renderer.setHorizontalAlignment(wrapping ? SwingConstants.CENTER : SwingConstants.LEADING);
		renderer.setHorizontalTextPosition(wrapping ? SwingConstants.CENTER : SwingConstants.TRAILING);
		renderer.setVerticalTextPosition(wrapping ? SwingConstants.BOTTOM : SwingConstants.CENTER);
		if (value instanceof JLabel) {
			JLabel label = (JLabel) value;
			renderer.setIcon(label.getIcon());
			// With showText off the text is cleared, leaving only the icon.
			renderer.setText(showText ? label.getText() : null);
			renderer.setToolTipText(label.getToolTipText());
			renderer.setFont(label.getFont());
			// A cell is disabled when either the list or the item is disabled.
			renderer.setEnabled(list.isEnabled() && label.isEnabled());
		} else {
			renderer.setIcon(null);
			renderer.setText(value == null ? "" : value.toString());
			renderer.setToolTipText(null);
			renderer.setFont(list.getFont());
			renderer.setEnabled(list.isEnabled());
		}
		if (isSelected) {
			// Without focus, the selection uses lightSelectedColor and the list's normal
			// foreground, so it looks inactive.
			renderer.setBackground(list.hasFocus() ? list.getSelectionBackground() : lightSelectedColor);
			renderer.setForeground(list.hasFocus() ? list.getSelectionForeground() : list.getForeground());
		} else {
			renderer.setBackground(list.getBackground());
			renderer.setForeground(list.getForeground());
		}
		if (cellHasFocus && renderer.getBorder() != null && UIManager.getColor("List.focusCellHighlight") != null)
			renderer.setBackground(renderer.getBackground());
		return renderer;
	}
}
