/*
 * Draws each VisualMember cell as one reused JLabel that shows the member's name. Colours follow
 * the member's own selection state rather than the table's flag: white on blue when selected,
 * black on white otherwise. Members that are not visible appear in italics. Because the label is
 * only stamped into the table, layout and property-change methods are overridden as no-ops.
 */
package com.t4l.plaf.table;

import com.t4l.ib.ImageBlender;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a VisualMember by name; invisible members are shown in italics.
 */

public class TextFormatCellRenderer extends JLabel implements TableCellRenderer
{
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	public TextFormatCellRenderer()
	{
		setOpaque(true); //necessary for UI delegate to color the background
		setBorder(UIManager.getBorder(noFocusBorder));
		// Both fonts are derived once from the label's default font, so each render only swaps
		// between them.
		visibleFont = this.getFont();
		invisibleFont = visibleFont.deriveFont(Font.ITALIC);
	}
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		VisualMember vc = (VisualMember) value;
		// The table's isSelected argument is overwritten by the member's own selection state.
		isSelected = vc.isSelected() || vc.isParentOfSelected();
		setText(vc.getName());

		if (isSelected)
		{
			setBackground(ImageBlender.MID_BLUE);
			setForeground(Color.WHITE);
		}
		else
		{
			setBackground(Color.WHITE);
			setForeground(Color.BLACK);
		}
		
		if (vc.isVisible())
		{
			this.setFont(visibleFont);
		}
		else
		{
			this.setFont(invisibleFont);
		}
		return this;
	}
	Font visibleFont = null;
	Font invisibleFont = null;
	/**
	 * The label is only painted into cells and never laid out in a real hierarchy, so validation
	 * and property-change notifications are skipped to avoid extra work on every cell.
	 */
	public void validate() {}
	public void revalidate() {}
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {}
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}
}
