/*
 * Joins several FilenameFilters so a name passes when any of them accepts it, and also serves as a
 * Swing file chooser filter with a fixed description. The File form accepts every directory and
 * otherwise checks the file's parent and name against the list. Filters can be appended after
 * construction, and clone builds a new instance from the current list and description.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class CombinedFilenameFilter extends FileFilter
	implements FilenameFilter, Cloneable
{
	protected FilenameFilter[] array;
	String description = "";
	
	public CombinedFilenameFilter( FilenameFilter[] array, String description )
	{
		this.array = new FilenameFilter[ array.length ];
		this.description = description;
		System.arraycopy( array, 0, this.array, 0, array.length );
	}
	
	public CombinedFilenameFilter( FilenameFilter filter1, FilenameFilter filter2, String description )
	{
		this (new FilenameFilter[] { filter1, filter2 }, description);
	}
	
	public CombinedFilenameFilter( FilenameFilter filter1, FilenameFilter filter2,
		FilenameFilter filter3, String description )
	{
		this (new FilenameFilter[] { filter1, filter2, filter3 }, description);
	}
	
	public CombinedFilenameFilter( FilenameFilter filter1, FilenameFilter filter2,
		FilenameFilter filter3, FilenameFilter filter4, String description )
	{
		this (new FilenameFilter[] { filter1, filter2, filter3, filter4 }, description);
	}
	
	public void addFilter( FilenameFilter ff )
	{
		// Each call replaces the array with one a slot longer that ends in the new filter.
		FilenameFilter[] copy = new FilenameFilter[ array.length + 1 ];
		System.arraycopy( array, 0, copy, 0, array.length );
		copy[ copy.length - 1 ] = ff;
		array = copy;
	}
	
	public boolean accept( File file, String name )
	{
		for( int i = 0; i < array.length; i++ )
			if( array[ i ] != null && array[ i ].accept( file, name ) )
			{
				return true;
			}
		return false;
	}
	
	public boolean accept( File file )
	{
		if (file.isDirectory()) 
			return true;
		return accept(file.getParentFile(), file.getName());
	}
	
	public String getDescription()
	{
		return description;
	}
	
	/**
	* Creates a copy of this object
	* @return The newly created object.
	* @exception CloneNotSupportedException If the object can't be cloned.
	*/
	public Object clone() throws CloneNotSupportedException
	{
		// The constructor copies the array, so adding a filter to the clone leaves this one
		// unchanged.
		return new CombinedFilenameFilter( this.array, this.description );
	}
}
