package com.t4l.swing;

import com.t4l.util.WatchableVector;

import javax.swing.JTable;

/**
 * A JTable which displays a WatchableVector, wrapping its elements
 * across the columns to keep each row filled.
 */	
 
public class WrappingVectorTable extends JTable
{	WVTTableModel model;

	public WrappingVectorTable(WatchableVector vector, int columnCount, Class elementClass)
	{	this(new WVTTableModel(vector, columnCount, elementClass, null));
	}
	
	public WrappingVectorTable(WatchableVector vector, int columnCount, Class elementClass, String[] columnNames)
	{	this(new WVTTableModel(vector, columnCount, elementClass, columnNames));
		// Without column names the header is removed rather than showing placeholder titles.
		if (columnNames == null)
		{	setTableHeader(null);
		}
	}
	
	private WrappingVectorTable(WVTTableModel model)
	{	super(model);
		this.model = model;
	}
	
	public void setColumnCount(int count)
	{	model.setColumnCount(count);
	}
}
