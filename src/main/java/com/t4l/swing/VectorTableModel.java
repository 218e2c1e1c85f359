package com.t4l.swing;

import com.t4l.util.WatchableVector;

import java.util.Vector;

import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Rows come straight from a WatchableVector, one element per row; every column of a row returns
 * that same element, whatever the column count.
 */
class VectorTableModel extends DefaultTableModel implements TableModel
{	WatchableVector vector;
	boolean inverted = false;
	int columns = 1;
	Vector editableColumns = new Vector();
    Vector listeners;
    
    /**
     * Creates a model for the given vector that is not inverted.
     */
    
    public VectorTableModel(WatchableVector v)
    {	this(v, false);
    }
    
    /**
     * Specifies the setting of the inverted flag.  If inverted is
     * true, then the first element in the vector is last row that
     * will be displayed, and the last element in the vector is the first
     * row that will be displayed.
     */
    
    public VectorTableModel(WatchableVector v, boolean inverted)
    {	this.inverted = inverted;
    	setVector(v);
    }
    
    /**
     * Sets the vector to use a backing store for this model.
     */
    
    public void setVector(WatchableVector v)
    {	if (v == vector) 			// Nothing needs to be done
    		return;
    	// Listeners registered on this model live on the vector itself, so they are moved across
    	// when the vector changes; otherwise the old vector would keep notifying them.
    	if (vector != null)			// Get rid of listeners on previous vector
    		if (listeners != null)
    			for (int i=0; i<listeners.size(); i++)
    				vector.removeTableModelListener((TableModelListener)(listeners.get(i)));		
		vector = v;
		// The vector is told which model it feeds, so its change events can name this model.
		vector.setTableModel(this);
		if (listeners != null)		// Add listeners to the new vector
			for (int i=0; i<listeners.size(); i++)
				vector.addTableModelListener((TableModelListener)(listeners.get(i)));
	}
	
	/**
	 * Gets the element at the specified index.  If inverted, counts
	 * from the end of the vector.
	 */
	
    public Object getElementAt(int index) 
    {	if (vector == null) return null;
    	// Locking on the vector keeps the size read and the element read consistent with each
    	// other.
    	synchronized(vector)
    	{	if (inverted)
    			return vector.elementAt(vector.size() - index - 1);
    		// With inverted set and 5 elements, row 0 maps to element 4 and row 4 to element 0.
    		return vector.elementAt(index);
    	}
    }
    
    /**
     * Get the number of rows in the table
     */
     
    public int getRowCount() 
    {	if (vector == null) return 0;
    	synchronized(vector)
    	{	return vector.size();
    	}
    }
    
    /**
     * Get the class of objects in a column.
     */
    
    static Class objectClass;
    /**
     * Every column reports Object; the class is looked up once and cached in a static field.
     */
    public Class getColumnClass(int column)
    {	Class c = objectClass;
    	if (c == null)
    	{	try { c = Class.forName("java.lang.Object"); }
    		catch (ClassNotFoundException e) 
    		{	throw new NoClassDefFoundError(e.getMessage()); }
    		objectClass = c; 
    	}
    	return c;
    }
    
    /**
     * Get whether a cell is editable or not.  Only columns registered
     * with setEditableColumn() are editable.
     */
    
    public boolean isCellEditable(int row, int col)
    {	return editableColumns.contains(new Integer(col));
    }

    /**
     * Gets the value for a particular row and column.
     */
    
    public Object getValueAt(int row, int col)
    {	if (vector == null) return null;
    	// The column is ignored, so every column of a row shows the same element.
    	synchronized(vector)
    	{	if (inverted)
    			return vector.elementAt(vector.size() - row - 1);
    		return vector.elementAt(row);
    	}
    }
    
    /**
     * Sets a value for a particular row and column.
     */
    
    public void setValueAt(Object value, int row, int col)
    {	synchronized(vector)
    	{	if (inverted)
    			vector.setElementAt(value, vector.size() - row - 1);
    		else
    			vector.setElementAt(value, row);
    	}
    }
    
    /**
     * Add a listener for this model.
     */
    
    public void addTableModelListener(TableModelListener listener)
    {	if (listeners == null) listeners = new Vector();
    	// The listener is kept locally too, so setVector() can move it to a new vector later.
    	listeners.add(listener);
   		vector.addTableModelListener(listener);
    }
    
    /**
     * Remove a listener for this model.
     */
    
    public void removeTableModelListener(TableModelListener listener)
    {	if (listeners == null) return;
    	listeners.remove(listener);
   		vector.removeTableModelListener(listener);
    }
    
    /**
     * Set whether a column should be editable
     */
     
    public void setEditableColumn(int c)
    {	editableColumns.add(new Integer(c));
    }
}
