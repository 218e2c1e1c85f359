/*
 * Edits and renders Color cells in a JTable with ColorWell components. Editing uses colorWell and
 * rendering uses a separate renderColorWell, so painting other cells never changes the well being
 * edited. getTableCellEditorComponent records the row and column that colorWell's action listener
 * writes back to. The adjustingValue flag silences that listener while colors are set from code.
 */
package com.t4l.table;

import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;

public class TableCellColorWell extends TableCellComponent {

  ColorWell colorWell = new ColorWell(Color.black);
  ColorWell renderColorWell = new ColorWell(Color.black);
  JTable table;

  /**
   * These stay -1 until the first editor request, and the listener writes to whatever cell they
   * hold.
   */
  int currentEditingRow = -1;
  int currentEditingColumn = -1;

  /**
   * True only while colors are being set from code, so the listener ignores those changes.
   */
  boolean adjustingValue = false;
  public void setEditingColor(Color c){
     adjustingValue = true;
     colorWell.setColor(c);
     adjustingValue = false;
   }

  public TableCellColorWell(JTable table) {
    this.table = table;
    colorWell.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         if (adjustingValue) return;
         JTable table = TableCellColorWell.this.table;
         // Writes back only when the color really changed, which avoids needless setValueAt calls
         // and repaints.
         if (!table.getValueAt(currentEditingRow, currentEditingColumn).equals(colorWell.getColor())) {
           table.setValueAt(colorWell.getColor(), currentEditingRow, currentEditingColumn);
           table.repaint();
         }
       }
     });

    // Grows the table's row height to fit the well but never shrinks it.
    int rowHeight = table.getRowHeight();
    if (rowHeight < colorWell.getPreferredSize().height) {
      table.setRowHeight(colorWell.getPreferredSize().height);
    }

  }

  public int getPreferredWidth(){
    return colorWell.getPreferredSize().width;
  }

  public Object getCellEditorValue() {
    return colorWell.getColor();
  }

  /**
   * Only mouse or key events start editing; any other event, including null, does not.
   */
  public boolean isCellEditable(EventObject obj) {
    if (obj instanceof MouseEvent || obj instanceof KeyEvent) {
      return true;
    } else
      return false;
  }

  public boolean shouldSelectCell(EventObject obj) {
    return (obj instanceof MouseEvent || obj instanceof KeyEvent);
  }

  public void cancelCellEditing() {
    colorWell.deactivate();
    // Passes true when editing is cancelled and false when it is stopped.
    fireCellEditorListeners(true, table);
  }

  public boolean stopCellEditing() {
    colorWell.deactivate();
    fireCellEditorListeners(false, table);
    return true;
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    adjustingValue = true;
    colorWell.setEnabled(table.isEnabled());
    // The cast requires the cell value to be a Color or null; any other type throws
    // ClassCastException.
    colorWell.setColor((Color) value);
    adjustingValue = false;
    currentEditingRow = row;
    currentEditingColumn = column;
    return colorWell;
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    adjustingValue = true;
    renderColorWell.setEnabled(table.isEnabled());
    renderColorWell.setColor((Color) value);
    adjustingValue = false;
    return renderColorWell;
  }


}
