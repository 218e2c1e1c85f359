package com.t4l.animation;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeSet;
import java.util.Vector;

public class MovieUtilities {

	/**
	 * Toolkits are searched from last added to first, so later additions take priority.
	 */
	private static Vector movieToolkits = new Vector( );
	private static boolean initialized = false;
	protected static TreeSet readableTypes = new TreeSet( );

	/**
	 * Returns a FilenameFilter for readable movie file types.
	 */
	public static FilenameFilter getFilenameFilter( ) {
		initialize( );
		return new SuffixFileFilter( (String[])readableTypes.toArray( new String[readableTypes.size( )] ) );
	}

	/**
	 * This method will automatically be called whenever necessary if this library
	 * is going to handle movies.  The QuickTime and GIF toolkits are loaded by
	 * reflection; any toolkit that cannot be loaded is skipped.
	 */
	public static void initialize( ) {
		// Each toolkit class is optional. A missing class or a failed construction is swallowed so
		// that the remaining toolkits still load.
		if ( !initialized ) {
			try { //reflection
				Class toolkitClass = Class.forName( "com.t4l.qt.QTUtils" );
				addMovieToolkit( (MovieToolkit)toolkitClass.newInstance( ) );
			} catch ( Throwable e ) {}

			try { //reflection
				Class toolkitClass = Class.forName( "com.t4l.gif.GifMovieToolkit" );
				addMovieToolkit( (MovieToolkit)toolkitClass.newInstance( ) );
			} catch ( Throwable e ) {}

			initialized = true;
		}
	}

	/**
	 * A library wishing to slip in it's own MovieToolkit(s) can do so using this method.
	 * These should be added prior to the first time that any movies are handled.  (i.e. during
	 * static initialization.
	 */
	public static void addMovieToolkit( MovieToolkit mt ) {
		movieToolkits.add( mt );
		String[] t = mt.getReadableFileTypes( );
		for ( int i = 0; i < t.length; i++ ) {
			// Types are stored in lower case so lookups in supportsReadingFileType ignore case.
			readableTypes.add( t[i].toLowerCase( ) );
		}
	}

	/**
	 * Returns true if the specified file type is reported as available for both
	 * reading and writing.
	 */
	public static boolean isAvailable( String fileType ) {
		initialize( );
		boolean read = false, write = false;
		// Read and write support may come from different toolkits. The comparison here is case
		// sensitive, unlike supportsReadingFileType.
		for ( int i = movieToolkits.size( ) - 1; i >= 0; i-- ) {
			String[] s;
			s = ((MovieToolkit)movieToolkits.elementAt( i )).getReadableFileTypes( );
			for ( int j = 0; j < s.length; j++ ) if ( s[j].equals( fileType ) ) read = true;
			s = ((MovieToolkit)movieToolkits.elementAt( i )).getWriteableFileTypes( );
			for ( int j = 0; j < s.length; j++ ) if ( s[j].equals( fileType ) ) write = true;
		}
		return read && write;
	}

	public static void changeMovieSettings( final String type, final String settings,
			final Frame host, final Animation animation, boolean blocking ) throws UnsupportedOperationException {
		initialize( );
		Runnable runnable = new Runnable( ) {
			public void run( ) {
				String list = "";
				// The first toolkit that returns true ends the search.
				// UnsupportedOperationException and any other error both move on to the next
				// toolkit. The names of the toolkits tried are collected for the final message.
				for ( int i = movieToolkits.size( ) - 1; i >= 0; i-- ) {
					try {
						list = list + "\n" + movieToolkits.get( i ).getClass( ).getName( );
						if ( ((MovieToolkit)movieToolkits.elementAt( i )).changeMovieSettings(
								type, settings, host, animation, PreferenceManager.roaming ) ) {
							return;
						} else continue;
					}
					catch ( UnsupportedOperationException uoe ) {
						continue; //skip to next MovieToolkit
					}
					catch ( Throwable e ) {
						System.err.println( "The following error occurred when the toolkit \"" +
							movieToolkits.elementAt( i ).getClass( ).getName( ) + "\" tried to change " +
								"the movie settings \"" + settings + "\" for the file type " +
								"\"" + type + "\"." );
						ErrorManager.println( e );
						continue;
					}
				}
				//if we haven't returned by now, the movie settings have not been changed.
				System.err.println( "None of the available movie toolkits could change the movie settings " +
					"\"" + settings + "\" for the file type \"" + type + "\":" + list );
			}
		};
		// When not blocking, the search runs on a new thread and the caller gets no result.
		// Failure is reported only on stderr.
		if ( blocking ) runnable.run( );
		else {
			Thread thread = new Thread( runnable );
			thread.start( );
		}
	}

	/**
	 * Returns true if it is possible to open <i>and read in<i> the specified fileType.
	 */
	public static boolean supportsReadingFileType( String fileType ) {
		initialize( );
		fileType = fileType.toLowerCase( );
		if ( readableTypes.contains( fileType ) ) return true;
		return false;
	}

	/**
	 * Generates a FrameImporter via a MovieToolkit if possible.  If nothing can generate
	 * one - returns null.
	 * Generates a FrameImporter from a File.
	 */
	public static FrameImporter getFrameImporter( File file ) {
		initialize( );
		// Errors from one toolkit are logged and the next toolkit is tried. Null is returned only
		// after every toolkit has declined.
		for ( int i = movieToolkits.size( ) - 1; i >= 0; i-- ) {
			try {
				FrameImporter importer = ((MovieToolkit)movieToolkits.elementAt( i )).getFrameImporter( file );
				if ( importer != null ) return importer;
			}
			catch ( Throwable e ) {
				System.err.println( "The following error occurred when the toolkit \"" + movieToolkits.elementAt( i ).getClass( ).getName( ) + "\" tried to create a FrameImporter:" );
				ErrorManager.println( e );
				continue;
			}
		}
		System.err.println( "None of the available movie toolkits could generate a FrameImporter." );
		return null;
	}

	public static void shutdown( ) {
		// Each toolkit is shut down even if an earlier one throws.
		for ( int i = movieToolkits.size( ) - 1; i >= 0; i-- ) {
			try {
				((MovieToolkit)movieToolkits.elementAt( i )).shutdown( );
			}
			catch ( Throwable e ) {
				System.err.println( "The following error occurred when the toolkit \"" +
					movieToolkits.elementAt( i ).getClass( ).getName( ) + "\" tried to shutdown:" );
				ErrorManager.println( e );
			}
		}
	}

	public static void exportMovie( Animation animation, FeedbackMonitor monitor, String fileTypeString,
			String settings, boolean promptSettings, File destFile ) throws UnsupportedOperationException, UserCancelledException {
		initialize( );
		// The first toolkit that returns the written file wins; one that returns null declines and
		// the next is tried. A user cancel stops the whole export instead of falling through to the
		// next toolkit.
		for ( int i = movieToolkits.size( ) - 1; i >= 0; i-- ) {
			try {
				if ( ((MovieToolkit)movieToolkits.elementAt( i )).exportMovie( animation, monitor, fileTypeString, settings, promptSettings, destFile, PreferenceManager.roaming ) != null )
					return; //movie saved successfully
			}
			catch ( UserCancelledException uce ) {
				throw uce;
			}
			catch ( Throwable e ) {
				System.err.println( "The following error occurred when the toolkit \"" +
					movieToolkits.elementAt( i ).getClass( ).getName( ) +
					"\" tried to export the animation \"" + animation.getName( ) + "\":" );
				ErrorManager.println( e );
			}
		}
		throw new UnsupportedOperationException( "None of the available movie toolkits could export the animation \"" + animation.getName( ) + "\"" );
	}

}
