package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Properties that tells ChangeListeners after each change. A call is outermost when its thread
 * holds no reservation yet, and only that call fires. Nested calls, such as the put that
 * setProperty goes through, therefore give one event.
 */
public class WatchableProperties extends Properties
{
	Vector listeners = null;
	public void addChangeListener( ChangeListener listener )
	{
		if( listeners == null )
			listeners = new Vector();
		listeners.add( listener );
	}
	public void removeChangeListener( ChangeListener listener )
	{
		if( listeners == null )
			return;
		listeners.remove( listener );
	}
	
	/**
	 * Each listener gets its own event. Anything a listener throws is printed, and the remaining
	 * listeners are still notified.
	 */
	protected void fireChangeListeners()
	{
		if( listeners == null )
			return;
		for( int i = 0; i < listeners.size(); i++ )
		{
			ChangeListener listener = (ChangeListener)listeners.get( i );
			ChangeEvent event = new ChangeEvent( this );
			try
			{
				listener.stateChanged( event );
			}
			catch( Throwable t )
			{
				t.printStackTrace();
			}
		}
	}
	
	protected Vector reservations = new Vector();
	
	public synchronized void load( InputStream in ) throws IOException
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		// A thread already present is inside an outer call, so this call neither fires nor
		// releases.
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}
		
		try
		{
			super.load( in );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// Listeners run before the reservation is released, so changes they make on this
				// thread count as nested and fire nothing. This also runs when loading threw.
				fireChangeListeners();
				reservations.remove( key );
			}
		}
	}
	
	public synchronized Object setProperty( String key, String value )
	{
		// Make sure this thread can only ask for one reservation
		Thread rKey = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( rKey ) )
		{
			reservations.add( rKey );
			outerMost = true;
		}
		
		Object returnValue = null;

		try
		{
			returnValue = super.setProperty( key, value );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireChangeListeners();
				reservations.remove( rKey );
			}
		}

		return returnValue;
	}
	
	public synchronized void clear()
	{
		// Make sure this thread can only ask for one reservation
		Thread key = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( key ) )
		{
			reservations.add( key );
			outerMost = true;
		}

		int oldSize = size();
		try
		{
			super.clear();
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// Clearing an empty table fires nothing.
				if( oldSize > 0 )
				{
					fireChangeListeners();
				}
				reservations.remove( key );
			}
		}
	}
	
	public synchronized Object put( Object key, Object value )
	{
		// Make sure this thread can only ask for one reservation
		Thread rKey = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( rKey ) )
		{
			reservations.add( rKey );
			outerMost = true;
		}

		Object returnValue = null;
		
		try
		{
			returnValue = super.put( key, value );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireChangeListeners();
				reservations.remove( rKey );
			}
		}

		return returnValue;
	}
	
	public synchronized void putAll( Map map )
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
			super.putAll( map );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				fireChangeListeners();
				reservations.remove( key );
			}
		}
	}

	public synchronized Object remove( Object key )
	{
		// Make sure this thread can only ask for one reservation
		Thread rKey = Thread.currentThread();
		boolean outerMost = false;
		if( !reservations.contains( rKey ) )
		{
			reservations.add( rKey );
			outerMost = true;
		}

		Object returnValue = null;

		try
		{
			returnValue = super.remove( key );
		}
		finally
		{
			// if we are the first one in line, then we must want it no longer...
			if( outerMost )
			{
				// A null return means no mapping was removed, so nothing fires.
				if( returnValue != null )
				{
					fireChangeListeners();
				}
				reservations.remove( rKey );
			}
		}

		return returnValue;
	}
}
