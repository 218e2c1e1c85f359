package com.t4l.table;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * A control that serves a JTable as both the editor and the renderer of a
 * column's cells. This keeps the cell editor listeners; subclasses supply the components.
 */
public abstract class TableCellComponent implements TableCellEditor, TableCellRenderer {
    Vector listeners = new Vector();

    public void addCellEditorListener(CellEditorListener l) {
        // A listener added twice is kept only once, so it hears each event once.
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        listeners.remove(l);
    }

    /**
     * Tells the listeners (such as the table) that editing stopped or was cancelled,
     * and repaints the table.
     */
    protected void fireCellEditorListeners(boolean cancelled, JTable table) {
        ChangeEvent e = new ChangeEvent(this);
        // The listeners are copied first, so a listener that removes itself while it handles the
        // event does not upset the loop.
        Object[] array = listeners.toArray();
        for (int a = 0; a < array.length; a++) {
            if (cancelled)
                ((CellEditorListener) array[a]).editingCanceled(e);
            else
                ((CellEditorListener) array[a]).editingStopped(e);
        }
        // With a null table the listeners are still told, and nothing is repainted.
        if (table != null)
            table.repaint();
    }
}
