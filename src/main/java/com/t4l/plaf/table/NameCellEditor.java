/*
 * Edits a VisualMember's name in a JTable using one borderless text field that is reused for every
 * cell. getTableCellEditorComponent stores the member and colours the field to match the member's
 * own selection state or its "indicated" colour. When the field loses focus, fireEditingStopped
 * applies a changed name as an undoable SetNameAction and then cancels editing. Any change
 * reported by the document manager cancels the current edit without applying it.
 */
package com.t4l.plaf.table;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetNameAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;

/**
 * This editor will be placed in the table, and used to provide and set the name of VisualMember.
 */

public class NameCellEditor extends AbstractCellEditor implements TableCellEditor
{
	/**
	 * One field serves every edited cell, and its text is the editor value.
	 */
	JTextField field;
	ApplicationFrame frame;
	/**
	 * Set on each call to getTableCellEditorComponent and read when editing stops; it stays null
	 * until the first edit begins.
	 */
	VisualMember member;
	
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	public static final Color MID_BLUE = new Color(152, 184, 254);
	
	/**
	 * The frame supplies the document manager, canvas, document editor and action manager
	 * used while editing names.
	 */
	public NameCellEditor(ApplicationFrame frame)
	{
		this.frame = frame;
		field = new JTextField();
		field.setBorder(new EmptyBorder(0,0,0,0));
		field.setOpaque(true);
		// A document-manager change abandons the edit, so the typed name is dropped rather than
		// applied to a member of a changed document.
		frame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e)  {
				cancelCellEditing();
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}
			public void focusLost(FocusEvent e) {
				// Losing focus is the only trigger shown here that commits the name, through the
				// overridden fireEditingStopped below.
				fireEditingStopped();
			}
		});
	}
	
	/**
	 * Mouse events start editing only on a double click or more; key events and a null event start
	 * editing immediately.
	 */
	public boolean isCellEditable(EventObject evt)
	{
		if (evt instanceof MouseEvent)
		{
			if (((MouseEvent) evt).getClickCount() >= 2)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int columnIndex)
	{
		member = (VisualMember) value;
		field.setText(member.getName());
		// The table's selection flag is replaced, so a member highlights when it is selected or
		// when isParentOfSelected is true, whatever row the table has selected.
		isSelected = (member.isSelected() || member.isParentOfSelected());
	
		if (isSelected)
		{
			field.setBackground(MID_BLUE);
			field.setForeground(Color.WHITE);
		}
		else
		{
			// A non-null "indicated" value is cast to Color and used as the background, replacing
			// plain white.
			if (member.getValue("indicated") == null)
				field.setBackground(Color.WHITE);
			else
				field.setBackground((Color)member.getValue("indicated"));
			field.setForeground(Color.BLACK);
		}
		return field;
	}
	
	/**
	 * Applies the edited name to the member through an undoable action, then ends editing.
	 */
	protected void fireEditingStopped()
	{
		String s = (String) getCellEditorValue();
		if (member != null)
		{
			// If the canvas no longer resolves the member's ID, the method returns before any
			// action and before cancelCellEditing.
			if (frame.getCanvas().getObjectID(member.getID()) == null)
			{
				return; //bad member, it's been removed.
			}
			// Only a different name creates an action, so confirming an unchanged name adds
			// nothing to the undo history.
			if (!member.getName().equals(s))
			{
				// send name undoable action
				try
				{
					SetNameAction action = new SetNameAction(frame.getDocumentEditor(), new Object[] {member}, s, null);
					frame.getActionManager().perform(action);
				}
				catch (Exception ex)
				{
				}
			}
		}
		// The edit ends through cancel, so listeners receive editingCanceled even though the name
		// has already been applied by the action.
		super.cancelCellEditing();
	}
	
	public Object getCellEditorValue()
	{
		return field.getText();
	}
}
