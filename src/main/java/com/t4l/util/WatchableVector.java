package com.t4l.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This is a vector extension that allows ListDataListeners to be attached to
 * the Vector. It also provides functionality to prevent infinite loops for
 * matching sets of operations (add/remove, insert/remove).
 * 
 *  TableModelListeners can also be attached; their events use the TableModel given to setTableModel as source.
 */
public class WatchableVector extends Stack implements ListModel
{
	/**
	 * This vector is a list of Threads which originated "atomic operations"
	 * (operations which at one point went in and will come back out).
	 * <br>This vector is used by the inner atomic operations to make sure
	 * it is the outer most.
	 */
	protected Vector reservations = new Vector();
	/**
	 * Used only as the source of table events. It stays null until setTableModel is called.
	 */
	private TableModel model;
	
	/**
	 * Pattern is a "fire way" such that when a listeners causes an atomic operation,
	 * that operation is not fired.
	 */
	public void addListDataListener( ListDataListener listener )
	{
		if( listeners == null )
			listeners = new Vector();
		listeners.add( listener );
	}
	
	/**
	 * Pattern is a "fire way" such that when a listeners causes an atomic operation,
	 * that operation is not fired.
	 */
	public void removeListDataListener( ListDataListener listener )
	{
		if( listeners == null )
			return;
		listeners.remove( listener );
	}

	/**
	 * Pattern is a "fire way" such that when a listeners causes an atomic operation,
	 * that operation is not fired.
	 */
	public void addTableModelListener( TableModelListener listener )
	{
		if( tableListeners == null )
			tableListeners = new Vector();
		tableListeners.add( listener );
	}
	
	/**
	 * Pattern is a "fire way" such that when a listeners causes an atomic operation,
	 * that operation is not fired.
	 */
	public void removeTableModelListener( TableModelListener listener )
	{
		if( tableListeners == null )
			return;
		tableListeners.remove( listener );
	}
	
	private Vector listeners;
	private Vector tableListeners;
	
	/**
	 * Each list listener gets its own event, and the type picks the method called. Throwables are
	 * printed, and the remaining listeners are still notified.
	 */
	protected void fireListeners(int type, int index0, int index1)
	{
		if( listeners != null )
		{
			for( int i = 0; i < listeners.size(); i++ )
			{
				ListDataListener listener = (ListDataListener)listeners.get( i );
				ListDataEvent event = new ListDataEvent( this, type, index0, index1 );
				try
				{
					if( type == ListDataEvent.CONTENTS_CHANGED )
					{
						listener.contentsChanged( event );
					}
					else if( type == ListDataEvent.INTERVAL_ADDED )
					{
						listener.intervalAdded( event );
					}
					else if( type == ListDataEvent.INTERVAL_REMOVED )
					{
						listener.intervalRemoved( event );
					}
				}
				catch( Throwable t )
				{
					// The label names the listener, since the stack trace alone may be too deep to
					// show it.
					if( t instanceof StackOverflowError )
					{
						if( type == ListDataEvent.CONTENTS_CHANGED )
						{
							System.err.println( "The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (contentsChanged)" );
						}
						else if( type == ListDataEvent.INTERVAL_ADDED )
						{
							System.err.println( "The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (intervalAdded)" );
						}
						else if( type == ListDataEvent.INTERVAL_REMOVED )
						{
							System.err.println( "The following StackOverflowError was triggered when notifying " + listener.getClass().getName() + " (intervalRemoved)" );
						}
					}
					t.printStackTrace();
				}
			}
		}
		
		if( tableListeners != null )
		{
			for( int i = 0; i < tableListeners.size(); i++ )
			{
				TableModelListener listener = (TableModelListener)tableListeners.get( i );
				try
				{
					TableModelEvent event = null;
					if( type == ListDataEvent.CONTENTS_CHANGED )
					{
						// With these three arguments the event marks rows index0..index1 as
						// updated in all columns.
						event = new TableModelEvent( model, index0, index1 );
					}
					else if( type == ListDataEvent.INTERVAL_ADDED )
					{
						// Column -1 stands for all columns.
						event = new TableModelEvent( model, index0, index1, -1, TableModelEvent.INSERT );
					}
					else if( type == ListDataEvent.INTERVAL_REMOVED )
					{
						event = new TableModelEvent( model, index0, index1, -1, TableModelEvent.DELETE );
					}
					else
					{
						// An unknown type ends the whole method, so no table listener hears of it.
						return;
					}
					listener.tableChanged( event );
				}
				catch( Throwable t )
				{
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public void add( int index, Object element )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		// Reservations are kept per thread, and the same thread is never entered twice. When the
		// inherited code calls back into overridden methods on this vector, those calls run as
		// nested and fire nothing, so one operation gives one event.
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
		
		try
		{
			super.add( index, element );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// Listeners run before the reservation is released. Mutations they make on this
				// thread are then nested and fire nothing, which stops notification loops.
				fireListeners( ListDataEvent.INTERVAL_ADDED, index, index );
				reservations.remove( key );
			}
		}
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public boolean add( Object obj )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		boolean value = false;
		try
		{
			value = super.add( obj );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// After appending, the new element sits at size() - 1. With 4 elements before, the
				// event covers index 3.
				fireListeners( ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1 );
				reservations.remove( key );
			}
		}
		return value;
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public boolean addAll( Collection collection )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
		
		// Captured before adding. With 3 elements and 2 added, the event covers 3..4.
		int start = size();
		boolean value = false;
		try
		{
			value = super.addAll( collection );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// An empty collection fires nothing.
				if( collection.size() > 0 )
				{
					fireListeners( ListDataEvent.INTERVAL_ADDED, start, size() - 1 );
				}
				reservations.remove( key );
			}
		}
		
		return value;
	}

	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public boolean addAll( int index, Collection collection )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		int start = index;
		boolean value = false;
		try
		{
			value = super.addAll( index, collection );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				if( collection.size() > 0 )
				{
					// With index 2 and 3 items, the event covers 2..4.
					fireListeners( ListDataEvent.INTERVAL_ADDED, start, start + collection.size() - 1 );
				}
				reservations.remove( key );
			}
		}
		return value;
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public void addElement( Object obj )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		try
		{
			super.addElement( obj );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1 );
				reservations.remove( key );
			}
		}
	}
	
	/**
	 * Clear operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public void clear()
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		// Captured before clearing. A value of -1 means the vector was empty, and then nothing
		// fires.
		int end = size() - 1;
		try
		{
			super.clear();
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				if( end != -1 )
				{
					fireListeners( ListDataEvent.INTERVAL_REMOVED, 0, end );
				}
				reservations.remove( key );
			}
		}
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public void insertElementAt( Object obj, int index )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		try
		{
			super.insertElementAt( obj, index );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_ADDED, index, index );
				reservations.remove( key );
			}
		}
	}
	
	/**
	 * Removal operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public synchronized Object pop()
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		Object returnValue = null;

		try
		{
			returnValue = super.pop();
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				if( returnValue != null )
				{
					// After the pop, size() equals the old top index. With 5 elements the event
					// covers 4..4. A null element popped, or an empty stack, fires nothing.
					fireListeners( ListDataEvent.INTERVAL_REMOVED, size(), size() );
				}
				reservations.remove( key );
			}
		}

		return returnValue;
	}
	
	/**
	 * Insertion operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public Object push( Object obj )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		Object returnValue = null;
		try
		{
			returnValue = super.push( obj );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1 );
				reservations.remove( key );
			}
		}
		return returnValue;
	}
	
	/**
	 * Removal operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public Object remove( int i )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
		
		Object value = null;

		try
		{
			value = super.remove( i );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_REMOVED, i, i );
				reservations.remove( key );
			}
		}
		return value;
	}
	
	/**
	 * Removal operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public boolean remove( Object obj )
	{
		// The index must be taken before removal, because afterwards indexOf no longer finds this
		// occurrence.
		int i = indexOf( obj );

		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		boolean value = false;
		try
		{
			value = super.remove( obj );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				if( value )
				{
					fireListeners( ListDataEvent.INTERVAL_REMOVED, i, i );
				}
				reservations.remove( key );
			}
		}
		
		return value;
	}
	
	/**
	 * Replacement operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public void replaceAll( Collection collection )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		try
		{
			// clear and addAll run nested, so listeners see one CONTENTS_CHANGED over the new
			// contents instead of a removal and an insertion.
			clear();
			addAll( collection );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() - 1 );
				reservations.remove( key );
			}
		}
	}

	public Enumeration enumeration()
	{
		// toArray returns a fresh array, so the enumeration does not see later changes.
		return new ArrayEnumeration( toArray() );
	}

	/**
	 * Replaces the contents with the given range of the array, but only if
	 * they differ. Returns whether a change was made.
	 */
	public boolean replaceAll( Object[] array, int offset, int length )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		// Elements are compared by reference. An equal but distinct object counts as a change.
		// When the sizes differ, no elements are compared.
		boolean changed = ( size() != length );
		if( !changed )
		{
			for( int i = 0; i < length; i++ )
			{
				if( get( i ) != array[ offset + i ] )
				{
					changed = true;
					break;
				}
			}
		}
		
		try
		{
			// Anything thrown while rebuilding is caught. The release below therefore always runs.
			if( changed )
			{
				clear();
				for( int i = 0; i < length; i++ )
				{
					add( array[ offset + i ]);
				}
			}
		}
		catch( Throwable t )
		{
		}

		// if we are the first one in line, then we must want it no longer...
		if( outerMost )
		{
			if( changed )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() - 1 );
			}
			reservations.remove( key );
		}
		return changed;
	}
	
	/**
	 * Removal operation fire way. The outer most operation is the only one to
	 * notify listeners
	 */
	public boolean removeAll( Collection c )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		boolean value = false;
		try
		{
			value = super.removeAll( c );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// Fires over the whole list whether or not anything was removed.
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() - 1 );
				reservations.remove( key );
			}
		}
		return value;
	}
	
	public void removeAllElements()
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
	
		int end = size() - 1;
		try
		{
			super.removeAllElements();
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_REMOVED, 0, end );
				reservations.remove( key );
			}
		}
	}

	public boolean removeElement( Object obj )
	{
		// The index is captured before removal, for the same reason as in remove(Object).
		int i = indexOf( obj );

		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		boolean value = false;
		try
		{
			value = super.removeElement( obj );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				if( value )
				{
					fireListeners( ListDataEvent.INTERVAL_REMOVED, i, i );
				}
				reservations.remove( key );
			}
		}
		return value;
	}
	
	public void removeElementAt( int i )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		try
		{
			super.removeElementAt( i );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_REMOVED, i, i );
				reservations.remove( key );
			}
		}
	}
	
	protected void removeRange( int fromIndex, int toIndex )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
	
		try
		{
			super.removeRange( fromIndex, toIndex );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.INTERVAL_REMOVED, fromIndex, toIndex - 1 );
				reservations.remove( key );
			}
		}
	}

	public boolean retainAll( Collection c )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		boolean value = false;
		try
		{
			value = super.retainAll( c );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// Fires over the whole list whether or not anything was dropped.
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() - 1 );
				reservations.remove( key );
			}
		}
		return value;
	}

	public void setElementAt( Object obj, int index )
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
	
		try
		{
			super.setElementAt( obj, index );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, index, index );
				reservations.remove( key );
			}
		}
	}

	/**
	 * Swaps the element with the one at the next higher index. It returns false when the element
	 * is last or that neighbour is null.
	 */
	public boolean moveUp( Object element )
	{
		System.out.println( "moveUp: " + element );
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}
		
		int i = indexOf( element );
		if( i == -1 )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "This list does not contain the object: " + element );
		}
		if( i == size() - 1 )
		{
			if( outermost )
				reservations.remove( key );
			return false;
		}
		
		Object lower = get( i + 1 );
		if( lower == null )
		{
			if( outermost )
				reservations.remove( key );
			return false;
		}
		// Both writes run nested and fire nothing. Only the combined event below is sent. With i =
		// 2, positions 2 and 3 swap.
		setElementAt( lower, i );
		setElementAt( element, i + 1 );
		if( outermost )
		{
			fireListeners( ListDataEvent.CONTENTS_CHANGED, i, i + 1 );
			reservations.remove( key );
		}
		return true;
	}
	
	public boolean moveUp( Object[] obj )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}
		
		// Fewer matches than given objects means some object is not in the list.
		Object[] sorted = isolateSortedElements( obj );
		if( sorted.length != obj.length )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "At least one of the objects provided was not an element of this list." );
		}

		boolean ret = true;
		for( int i = sorted.length - 1; i >= 0; i-- )
		{
			// Elements are processed in reverse list order. Only the result of the last move is returned.
			ret = moveUp( sorted[ i ] );
		}

		if( outermost )
		{
			fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() );
			reservations.remove( key );
		}
		return ( ret );
	}

	public boolean toBack( Object[] obj )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}
		
		Object[] sorted = isolateSortedElements( obj );
		if( sorted.length != obj.length )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "At least one of the objects provided was not an element of this list." );
		}

		boolean changeOccurred = false;
		// Working from the last selected element keeps the selection's order. For [a,b,c] with b
		// and c selected, c goes to index 0 giving [c,a,b], then b gives [b,c,a].
		for( int i = sorted.length - 1; i >= 0; i-- )
		{
			boolean moved = true;
			while( moved )
			{
				// Repeats until the element reaches index 0 or a null neighbour.
				moved = moveDown( sorted[ i ] );
				if( moved )
				{
					changeOccurred = true;
				}
			}
		}

		if( outermost )
		{
			if( changeOccurred )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() );
			}
			reservations.remove( key );
		}
		return( changeOccurred );
	}

	public boolean toIndex( Object[] obj, int index )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}

		Object[] sorted = isolateSortedElements( obj );
		if( sorted.length != obj.length )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "At least one of the objects provided was not an element of this list." );
		}
		
		boolean changeOccurred = false;
		for( int i = 0; i < sorted.length; i++ )
		{
			int current = indexOf( sorted[i] );
			if( index != current )
			{
				changeOccurred = true;
				remove( sorted[ i ] );
				int offset = 0;
				// Removing the element shifts later indices down by one. For [a,b,c,d], moving a
				// (index 0) to 3 removes it to get [b,c,d], then inserts at 2 to get [b,c,a,d].
				if( index > current )
					offset = -1;
				insertElementAt( sorted[i], index + offset );
			}
		}

		if( outermost )
		{
			if( changeOccurred )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() );
			}
			reservations.remove( key );
		}
		return( changeOccurred );
	}

	public boolean toFront( Object[] obj )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}
		
		Object[] sorted = isolateSortedElements( obj );
		if( sorted.length != obj.length )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "At least one of the objects provided was not an element of this list." );
		}
		
		boolean changeOccurred = false;
		// Working from the first selected element keeps the selection's order. For [a,b,c] with a
		// and b selected, a moves to the end giving [b,c,a], then b gives [c,a,b].
		for( int i = 0; i < sorted.length; i++ )
		{
			boolean moved = true;
			while( moved )
			{
				moved = moveUp( sorted[ i ] );
				if( moved )
				{
					changeOccurred = true;
				}
			}
		}

		if( outermost )
		{
			if( changeOccurred == true )
			{
				fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() );
			}
			reservations.remove( key );
		}

		return( changeOccurred );
	}

	public boolean moveDown( Object[] obj )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}
		
		Object[] sorted = isolateSortedElements( obj );
		if( sorted.length != obj.length )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "At least one of the objects provided was not an element of this list." );
		}

		boolean ret = true;
		for( int i = 0; i < sorted.length; i++ )
		{
			// Each element moves one step toward index 0, in list order. Only the result of the
			// last move is returned.
			ret = moveDown( sorted[ i ] );
		}

		if( outermost )
		{
			fireListeners( ListDataEvent.CONTENTS_CHANGED, 0, size() );
			reservations.remove( key );
		}
		return( ret );
	}
	
	/**
	 * The outer loop walks the list, so the result follows list order rather than argument order.
	 * For list [a,b,c] and {c,a}, the result is {a,c}. Matching is by reference, and each matching
	 * pair adds one entry.
	 */
	public Object[] isolateSortedElements( Object[] obj )
	{
		Object[] me = toArray();
		Vector result = new Vector( obj.length );
		for( int i = 0; i < me.length; i++ )
		{
			for( int j = 0; j < obj.length; j++ )
			{
				if( me[i] == obj[j] )
				{
					result.add( obj[j] );
				}
			}
		}
		return( result.toArray() );
	}
	
	/**
	 * Swaps the element with the one at the next lower index. It returns false at index 0 or when
	 * that neighbour is null.
	 */
	public boolean moveDown( Object element )
	{
		Thread key = Thread.currentThread();
		boolean outermost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outermost = true;
		}

		int i = indexOf( element );
		if( i == -1 )
		{
			if( outermost )
				reservations.remove( key );
			throw new IllegalArgumentException( "This list does not contain the element: " + element );
		}
		if( i == 0 )
		{
			if( outermost )
				reservations.remove( key );
			return false;
		}
		
		Object upper = get( i - 1 );
		if( upper == null )
		{
			if( outermost )
				reservations.remove( key );
			return false;
		}
		// Both writes run nested. Only the outermost call fires, covering the two swapped
		// positions.
		setElementAt( upper, i );
		setElementAt( element, i - 1 );
		if( outermost )
		{
			fireListeners( ListDataEvent.CONTENTS_CHANGED, i, i - 1 );
			reservations.remove( key );
		}
		return true;
	}

	/**
	 * ListModel access, delegating to the Vector methods.
	 */
	public Object getElementAt( int i )
	{
		return get( i );
	}
	
	public int getSize()
	{
		return size();
	}
	
	public void setTableModel( TableModel model )
	{
		this.model = model;
	}
}
