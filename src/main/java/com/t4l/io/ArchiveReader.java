package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
* Listed under "monitorKey" is the FeedbackMonitor to report progress to.
*/
public class ArchiveReader
{
	static public boolean debugging = false;
	/**
	 * Maps each Thread to its own Hashtable, so properties, monitors and files stored here are
	 * visible only to the thread that stored them.
	 */
	private static Hashtable tables = new Hashtable();
	private static Object monitorKey = new Object();
	private static Object propertyKey = new Object();

	public static void setProperty( String propertyName, String propertyValue ) 
	{
		if( debugging )
			System.out.println( "Setting \"" + propertyName + "\" to \"" +
								propertyValue + "\" for thread: " +
								Thread.currentThread() );
		Hashtable table = getMyHashtable();
		// Properties share the per-thread table with file keys, but they sit under a private
		// Object key, so no String key can clash with them.
		Properties properties = (Properties) table.get( propertyKey );

		if( properties == null )
		{
			properties = new Properties();
			table.put( propertyKey, properties );
		}

		properties.setProperty(propertyName,propertyValue);
	}

	public static String getProperty( String propertyName ) 
	{
		if( debugging )
			System.out.println( "Getting \"" + propertyName +
								"\" for thread: " +
								Thread.currentThread() );
		Hashtable table = getMyHashtable();
		Properties properties = (Properties) table.get( propertyKey );

		// Reading a property that was never set throws, rather than returning null.
		if( properties == null )
			throw new RuntimeException("Illegal attempt to retrieve property \"" +
				propertyName + "\" when no properties have been stored yet.");

		String value = (String) properties.get(propertyName);
		if (value == null)
			throw new RuntimeException("Illegal attempt to retrieve property \"" +
				propertyName + "\" when it has not been stored yet.");
		return value;
	}

	public static void putFeedbackMonitor( FeedbackMonitor monitor ) 
	{
		if( debugging )
			System.out.println( "Assigned FeedbackMonitor for thread: " +
								Thread.currentThread() );
		Hashtable table = getMyHashtable();
		table.put( monitorKey, monitor );
	}

	public static FeedbackMonitor getFeedbackMonitor() 
	{
		if( debugging )
		System.out.println( "Retrieving FeedbackMonitor for thread: " +
			Thread.currentThread() );
		Hashtable table = getMyHashtable();
		return (FeedbackMonitor) table.get( monitorKey );
	}

	private static Hashtable getMyHashtable() 
	{
		Thread thread = Thread.currentThread();
		// Tables stay in the map until clear is called by the same thread.
		Hashtable table = (Hashtable) tables.get( thread );

		if( table == null ) 
		{
			table = new Hashtable();
			tables.put( thread, table );
		}
		return table;
	}

	/**
	* Given a "suggested" key, this method returns a unique key that
	* hasen't been used for this archive. If the extension
	* <code>suffix</code> is in use, it will try
	* <code>suggestedKeyName + " 2.ext"</code>,
	* <code>suggestedKeyName + " 3.ext"</code>, etc.
	*
	* @param   suggestedKeyName   The key name without an extension
	* @param   suffix   The extension, with our without the period.
	* @return A key that is not currently in "files" and can be used
	* to identify a file via its corresponding File object.
	*/
	public static String addResource( String suggestedKeyName, String suffix,
		ZipOutputStream out ) 
	{
		boolean uniqueKey = false;
		long ctr = 2;
		// Both "png" and ".png" end up as ".png".
		if( ! suffix.startsWith( "." ) )
			suffix = "." + suffix;
		String zipKey = suggestedKeyName + suffix;

		// If putNextEntry throws a ZipException, such as for a duplicate name, the loop retries with
		// " 2", " 3" and so on before the suffix. Any other error is thrown to the caller.
		while( !uniqueKey ) 
		{
			try 
			{
				out.putNextEntry(new ZipEntry( zipKey ));
				uniqueKey = true;
			}
			catch( ZipException e )
			{
				if( debugging ) 
				{
					System.out.println( "When trying to use the key \"" + zipKey +
						"\", the following error occurred:" );
					ErrorManager.println( e );
				}
			}
			catch( Exception e )
			{
				throw new RuntimeException( e );
			}

			if( !uniqueKey )
				zipKey = suggestedKeyName + " " + ( ctr++ ) + suffix;
		}
		if( debugging )
			System.out.println( "Identified \"" + zipKey +
								"\" as a unique key name for suggested key \"" +
								suggestedKeyName + "\"." );
		return zipKey;
	}

	/**
	* Returns the File associated with a given key
	* @param   key   The key to search for
	* @return   The File associated with the key
	*/
	public static File getFile( String key ) 
	{
		// Unlike getMyHashtable, this method does not create a table, so a thread that has stored
		// nothing gets an error here.
		Hashtable table = (Hashtable) tables.get( Thread.currentThread() );
		if( table == null )
			throw new RuntimeException(
				"Illegal attempt to retrieve an archived file \"" + key +
				"\" when no archive has been read.  Or else an archive was read under a different thread." );

		File file = (File) table.get( key );
		if( debugging )
			System.out.println( "Mapped key \"" + key + "\" to file: \"" +
								( file == null ? null : file.getAbsolutePath() ) + "\"" );
		if( file == null  )
			throw new IllegalArgumentException( "No file \"" + key + "\" was extracted from this archive." );

		return file;
	}

	public static void putFile( String key, File file ) 
	{
		Hashtable table = getMyHashtable();

		if( debugging )
			System.out.println( "Mapped file \"" + file.getAbsolutePath() +
								"to key \"" + key + "\"" );
		table.put( key, file );
	}

	public static void clear() 
	{
		Thread thread = Thread.currentThread();
		if( debugging )
			System.out.println( "Cleared the file table." );
		// Removes everything this thread stored, including its properties and monitor.
		tables.remove( thread );
	}
}
