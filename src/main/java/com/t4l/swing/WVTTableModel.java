/*
 * Presents a WatchableVector as a grid filled row by row: element i sits at row i / columnCount
 * and column i % columnCount. The constructor registers listDataListener on the vector, which
 * turns each list insert, delete or change into TableModelEvents for the rows and columns the
 * changed index range maps to. fireTableModelListeners delivers those events to the listeners kept
 * in the listeners Vector. setColumnCount reflows the same elements into a new width and announces
 * an update over every row affected.
 */
package com.t4l.swing;

import com.t4l.util.WatchableVector;

import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class WVTTableModel implements TableModel 
{	WatchableVector v;
	int columnCount;
	Class elementClass;
	Vector listeners;
	String[] columnNames;
	
	/**
	 * Inserts, removes and updates all go through handleEvent, differing only in the
	 * TableModelEvent type they pass.
	 */
	ListDataListener listDataListener = new ListDataListener() 
		{	public void contentsChanged(ListDataEvent e) {handleEvent(e, TableModelEvent.UPDATE);}
			private void handleEvent(ListDataEvent e, int type)
			{	int minIndex = Math.min(e.getIndex0(), e.getIndex1());
				int maxIndex = Math.max(e.getIndex0(), e.getIndex1());
				int range = maxIndex - minIndex + 1;
				// For the range, indexes 3 to 5 give 3, capped at the column count.
				int columnsEffected = Math.min(columnCount, range);					
				// When the range is narrower than a full row, one event is fired per column; with
				// 4 columns and indexes 5 to 6 the range is 2 and the start column is 1, so
				// columns 1 and 2 of row 1 are fired. Otherwise a single ALL_COLUMNS event spans
				// the rows of index0 to index1.
				int startingColumn = getColumnForIndex(minIndex);
				if (columnsEffected != columnCount)
				{	for (int column = startingColumn; column < startingColumn + columnsEffected; column++)
						fireTableModelListeners(getRowForIndex(e.getIndex0()), 
												getRowForIndex(e.getIndex1()), 
												column, 
												type);				
				}
				else
					fireTableModelListeners(getRowForIndex(e.getIndex0()), 
											getRowForIndex(e.getIndex1()), 
											TableModelEvent.ALL_COLUMNS, 
											type);				
			}
			public void intervalAdded(ListDataEvent e) {handleEvent(e, TableModelEvent.INSERT);}
			public void intervalRemoved(ListDataEvent e) {handleEvent(e, TableModelEvent.DELETE);}
		};
	
	/**
	 * Sets the number of columns and notifies the listeners of the change.
	 * @param count The new number of columns.
	 */
		
	public void setColumnCount(int count)
	{	int row0 = getRowForIndex(0);
		int row1 = getRowForIndex(v.size());
		columnCount = count;
		row1 = Math.max(getRowForIndex(v.size()), row1);
		fireTableModelListeners(row0, row1, TableModelEvent.ALL_COLUMNS, TableModelEvent.UPDATE);
	}
	
	/**
	 * Both mappings divide by columnCount, so it must be nonzero; a zero count throws
	 * ArithmeticException here and in getRowCount.
	 */
	protected int getColumnForIndex(int index)
	{	return index % columnCount;
	}
	
	protected int getRowForIndex(int index)
	{	return index / columnCount;
	}
	
	protected void fireTableModelListeners
		(int firstRow, 
		 int lastRow, 
		 int column, 
		 int type)
	{	if (listeners == null) return;
		// Each listener is called inside its own try, so an exception from one is printed and the
		// rest are still notified.
		for (int i=0; i<listeners.size(); i++)
			try 
			{	TableModelListener l = (TableModelListener)(listeners.get(i));
				l.tableChanged
					(new TableModelEvent
						(this, firstRow, lastRow, column, type));
			}
			catch (Exception e)
			{ e.printStackTrace(); }
	}

	public WVTTableModel
		(WatchableVector v,
		 int columnCount,
		 Class elementClass,
		 String[] columnNames) 
	{	this.v = v;
		this.columnCount = columnCount;
		this.elementClass = elementClass;
		// The names are copied so later changes to the caller's array do not alter the headers; a
		// null array leaves every column as UNTITLED_NAME.
		if (columnNames != null) 
		{	this.columnNames = new String[columnNames.length];
			System.arraycopy(columnNames, 0, this.columnNames, 0, columnNames.length);
		}
		v.addListDataListener(listDataListener);
	}

	public void addTableModelListener(TableModelListener l) 
	{	if (listeners == null) listeners = new Vector();
		listeners.add(l);
	}

	public Class getColumnClass(int column) 
	{	return elementClass;
	}

	public static final String UNTITLED_NAME = "Untitled";
	public int getColumnCount() 
	{	return columnCount;
	}

	public String getColumnName(int column) 
	{	if (columnNames == null) return UNTITLED_NAME;
		if (column < columnNames.length && column >= 0)
			return columnNames[column];
		return UNTITLED_NAME;
	}

	public int getRowCount() 
	{	int size = v.size() / columnCount;
		while (size * columnCount < v.size()) size++;
		return size;
	}

	public Object getValueAt(int rowIndex, int columnIndex) 
	{	int listIndex = rowIndex * columnCount + columnIndex;
		// Cells past the end of the vector in the last row read as null.
		if (listIndex >= v.size()) return null;
		return v.get(listIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) 
	{	return false;
	}

	public void removeTableModelListener(TableModelListener l) 
	{	if (listeners == null) return;
		listeners.remove(l);
	}

	public void setValueAt(Object v, int rowIndex, int columnIndex) 
	{	int listIndex = rowIndex * columnCount + columnIndex;
		this.v.set(listIndex, v);
	}
}
