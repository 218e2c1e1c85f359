/*
 * A timeline audio clip that keeps all its state in the inherited key-value store under the string
 * keys below: start time, playable duration, natural file length, working file, original file,
 * looping, volume and cached data type. Building from a file copies it to a temp file, measures it
 * and uses that length as the duration. Building from XML turns resource URLs back into files and
 * keeps the saved duration. Playback, editing and measuring are handed to AudioUtilities with the
 * entry itself as argument.
 */
package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeListener;

public class AudioEntry extends VectorSelectableNode implements Serializable {

	private static final long serialVersionUID = -320335922227490729L;

	/**
	 * Each property lives in the value store under one of these names; outputXML also writes
	 * FILE_KEY and ORIGINAL_FILE_KEY as key names, and ORIGINAL_VOLUME_KEY evaluates to
	 * "original.volume".
	 */
	public static final String START_TIME_KEY = "start time";
	public static final String NATURAL_DURATION_KEY = "original duration";
	public final static String DURATION_KEY = "duration";
	public final static String ORIGINAL_FILE_KEY = "original file";
	public static final String FILE_KEY = "file";
	public final static String LOOPING_KEY = "looping";
	public final static String DATA_TYPE_KEY = "data type";
	public final static String VOLUME_KEY = "volume";
	public final static String ORIGINAL_VOLUME_KEY = "original."+VOLUME_KEY;

	
	/**
	 * The type is computed once through AudioUtilities and cached under DATA_TYPE_KEY; setFile
	 * never clears it, so later calls return the cached string.
	 */
	public String getDataType() {
		String s = (String)getValue( DATA_TYPE_KEY );
		if ( s != null )
			return s;
		
		s = AudioUtilities.getDataType( this );
		setValue( DATA_TYPE_KEY, s );
		
		return s;
		
	}

	public AudioEntry() {
	}

	public AudioEntry( AudioEntry c ) {
		assignValues( c );
	}

	public AudioEntry( XMLTag tag, Hashtable resources, FeedbackMonitor pm ) {
		loadKeys( tag, resources );
		
		// The saved duration is read now because setFile below resets the duration to the file's
		// natural length; the last step puts the saved value back.
		double dur = getDuration();
	
		// Progress moves to the tag's offset from the XML root only for a determinate monitor, and
		// only while that offset is below its maximum.
		if ( pm != null && pm.isIndeterminate() == false ) {
			int k = XMLTag.getOffsetFromRoot( tag );
			if ( k < pm.getMaximum() )
				pm.setProgress( k );
		}

		URL url = (URL)getValue( FILE_KEY );
		// loadKeys leaves a URL under this key; clearing it first keeps setFile's call to getFile,
		// which casts to File, from meeting the URL.
		setValue( FILE_KEY, null );
		
		if ( url != null ) {
			File file = new File( url.getFile() );

			// A referenced file that no longer exists stops loading with IllegalArgumentException,
			// after printing the URL and the derived path.
			if ( file.exists() == false ) {
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}

			setFile( file );
		}

		url = (URL)getValue( ORIGINAL_FILE_KEY );
		setValue( ORIGINAL_FILE_KEY, null );
		
		if ( url != null ) {
			File file = new File( url.getFile() );

			if ( file.exists() == false ) {
				System.err.println( "URL=\"" + url + "\"" );
				System.err.println( "file=\"" + file.getPath() + "\"" );
				throw new IllegalArgumentException( "Missing file: \"" + getName() + "\"" );
			}

			setOriginalFile( file );
		} else {
			// With no separate original in the XML, the current file also serves as the original.
			setOriginalFile( getFile() );
		}
		
		setDuration( dur );

	}

	private void writeObject( ObjectOutputStream out ) throws IOException {
		writeObjectData( out );
	}

	private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
		readObjectData( in );
	}

	public int hashCode() {
		return (int)getUniqueID();
	}

	/**
		The user can listen to this entry from 0 to duration.
	*/
	public AudioEntry( File file ) throws UnsupportedEncodingException {
		this( 0, file, MiscIO.getFileNameWithoutSuffix( file ) );
	}

	/**
		Creates an entry with the given start time; the duration is read from the file.
	
		@throws UnsupportedEncodingException	Thrown if there was a problem getting the duration of the file.
	
	*/
	public AudioEntry( double start, File file, String name ) throws UnsupportedEncodingException {
		this( start, file, name, -1 );
	}

	/**
		Creates an entry with the given start time.
	
		@param d	The duration of the object to be initialized. A value of -1 can be safely used if you don't know the real duration (and an exception will be thrown if necessary).
	
		@throws UnsupportedEncodingException	Thrown if there was a problem getting the duration of the file.
	
	*/
	public AudioEntry( double start, File file, String name, double d ) throws UnsupportedEncodingException {
		System.currentTimeMillis();

		setStartTime( start );
		// This value, even -1, is cached only until setFile below clears it and measures the file,
		// so it never reaches the final durations.
		setNaturalDuration( d );

		String suffix = "." + MiscIO.getSuffix( file );

		// With no name, the file name minus its last suffix is used, e.g. "loop.wav" gives "loop"
		// and "a.wav.wav" gives "a.wav".
		if ( name == null ) {
			name = file.getName();
			if ( name.indexOf( suffix ) != -1 )
				name = name.substring( 0, name.lastIndexOf( suffix ) );
		}

		setName( name );

		// Does not copy temp files.
		if ( FileManager.isTempFile( file ) == false ) {
			// Other files are copied to a new temp file and the entry works on the copy; if
			// copying fails or throws, the given file is kept.
			try {
				File f = FileManager.createTempFile( null, name, suffix, true );
				boolean copied = MiscIO.copyFile( file, f );
				
				if ( copied )
					file = f;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		          
		// No file is set yet, so setFile always goes on to measure the natural duration; the same
		// file becomes the original for restore.
		setFile( file );
		setOriginalFile( file );

		d = getNaturalDuration();
		// A negative natural length marks the file as unreadable; the exception comes after name
		// and file are already set.
		if ( d < 0 ) {
			throw new UnsupportedEncodingException( "The file \"" + file.getName() + "\" could not be read as an audio file." );
		}

		setDuration( d );
	}

	public Object clone() {
		return new AudioEntry( this );
	}

 
	public boolean isLooping() {		
		Object obj = getValue( LOOPING_KEY );
		
		if ( obj == null )
			return false;
		
		// A Boolean true and the string "true" loaded from XML both print as "true"; anything
		// else, including no value, counts as false.
		return obj.toString().equals( "true" );  
	}

	public void setLooping( boolean loop ) {
		setValue( LOOPING_KEY, new Boolean( loop ) );
	}

	public double getStartTime() {
		Object n = getValue( START_TIME_KEY );
		if ( n == null )
			return 0;

		double r = ((Number)n).doubleValue();
		// A stored start time of exactly 0.0001 reads back as 0, as does a missing one.
		if ( r == 0.0001 )
			return 0;

		return r;
	}

	public void setStartTime( double d ) {
		setValue( START_TIME_KEY, new Double( d ) );
	}

	/**
		Restores the file to the original file.
	*/
	public void restore() throws Exception {
		// Nothing changes if the working file already equals the original; otherwise the duration
		// resets to the original's natural length.
		setFile( getOriginalFile() );
	}

	public File getOriginalFile() {
		return (File)getValue(ORIGINAL_FILE_KEY);
	}

	private void setOriginalFile( File file )  {
		setValue(ORIGINAL_FILE_KEY, file );
	}
	
	/**
		Sets the file and duration, making sure they are mutually consistent with each other.
	*/
	public void setFile( File file ) {
		File currentFile = getFile();
		// Setting the same file keeps the cached natural length and any trimmed duration; a new
		// file discards both, so a 5 s trim of a 10 s clip becomes the new file's full length.
		if ( currentFile != null && currentFile.equals( file ) )
			return;

		setValue(FILE_KEY, file );
		setValue( NATURAL_DURATION_KEY, null );
		setDuration( getNaturalDuration() );
	}

	public double getNaturalDuration() {
		// The natural length is measured by AudioUtilities once per file and cached; setFile
		// clears the cache so the next call measures again.
		Number n = (Number)getValue( NATURAL_DURATION_KEY );

		if ( n != null )
			return n.doubleValue();

		double d = AudioUtilities.getNaturalDuration( this );
		setValue( NATURAL_DURATION_KEY, new Double( d ) );

		return d;
	}

	private void setNaturalDuration( double d ) {
		setValue( NATURAL_DURATION_KEY, new Double( d ) );
	}

	public File getFile() {
		return (File)getValue( FILE_KEY );
	}

	public boolean deleteClipSurroundings( double startTime, double duration ) {
		// The second call sits left of &&, so both deletions run even if the first fails; the
		// result is true only when both succeed.
		boolean success = deleteClip( 0, startTime );
		success = deleteClip( duration, getNaturalDuration() ) && success;
		return success;
	}

	public void stopPlaying() {
		AudioUtilities.stop( this );
	}

	public boolean deleteClip( double startTime, double duration ) {
		return AudioUtilities.deleteClip( this, startTime, duration );
	}

	public float getRate() {
		if ( isLooping() )
			return 1;

		// Rate is natural length over playable duration, e.g. 10 s shown in 5 s gives 2.0; a
		// looping entry plays at 1, and a zero duration gives infinity.
		return (float)(getNaturalDuration() / getDuration());
	}

	public void playClip( double startTime, double intervalStart, double intervalStop, float playbackRate, ChangeListener listener ) {
		System.out.println( "Playing clip: " + startTime + "," + intervalStart + "," + intervalStop + "," + playbackRate + "," + listener );

		AudioUtilities.playClip( this, startTime, intervalStart, intervalStop, playbackRate, listener );
	}

	public boolean copyClip( double startTime, double duration ) {
		return AudioUtilities.copyClip( this, startTime, duration );
	}

	public boolean pasteClip( double insertionPoint ) {
		return AudioUtilities.pasteClip( this, insertionPoint );
	}

	public boolean cutClip( double startTime, double duration ) {
		// A failed copy skips the deletion and returns false.
		return AudioUtilities.copyClip( this, startTime, duration ) && deleteClip( startTime, duration );
	}

	public void play( boolean blocking, long startTime ) {
		AudioUtilities.play( this, blocking, startTime, getDuration() );
	}

	public void stop() {
		AudioUtilities.stop( this );
	}

	public void setDuration( double d ) {
		setValue( DURATION_KEY, new Double( d ) );
	}

	public double getDuration() {
		Object n = getValue( DURATION_KEY );		
		// With no stored duration this throws NullPointerException, so a duration must be set
		// first; the file and XML constructors always set one.
		return ((Number) n).doubleValue();
	}

	
	/**
	 * Returns the relative volume of the audio clip.
	 */
	public float getVolume()
	{
		Number n = (Number)getValue(VOLUME_KEY);
		if ( n== null )
			return 1;
		
		return n.floatValue();
	}
	
	public float getOriginalVolume()
	{
		Number n = (Number)getValue(ORIGINAL_VOLUME_KEY);
		if ( n== null )
			return getVolume();
		
		return n.floatValue();
	}
	
	/**
	 * Sets the relative volume of the audio clip.
	 */
	public void setVolume( float f )
	{
		// Accepts 0 to 1 inclusive. The first call records the volume then in effect (1 if never
		// set) as the original, e.g. setting 0.5 then 0.2 leaves the original at 1.0.
		if ( f < 0 || f > 1 )
			throw new IllegalArgumentException("The volume must be between zero and one.  Illegal value: "+f);
	
		if ( getValue( ORIGINAL_VOLUME_KEY ) == null )
			setValue( ORIGINAL_VOLUME_KEY, new Float( getVolume() ) );
		
		setValue( VOLUME_KEY, new Float(f) );
	}
	
	public static boolean supportsXMLType( String type ) {
		type = type.toLowerCase();

		if ( type.equals( "audio" ) )
			return true;

		return false;
	}

	public static AudioEntry createAudioEntry( XMLTag tag, Hashtable resourceTable ) {
		// The tag must carry a "type" child; the entry is built without a progress monitor.
		XMLTag type = tag.getTag( "type" );

		if ( type == null )
			throw new IllegalArgumentException( "The XML object provided didn't declare what object type it is." );

		String t = type.getValue().toLowerCase();

		// The check uses the tag's lowercased value; the tag is read like an audio track's child.
		if ( t.equals( "audio" ) )
			return new AudioEntry( tag, resourceTable, null );

		throw new IllegalArgumentException( "The XML object provided an unsupported type: \"" + t + "\".  I don't know how to interpret this object." );
	}

	public String getXMLObjectType() {
		return "audio";
	}

	public void outputXML( PrintStream out, String offset, ResourceManager rm ) {
		// Both file keys are cleared while the superclass writes the node, then written as
		// resource references and restored at the end; a missing file is replaced by the other
		// one.
		File origFile = getOriginalFile();
		File file = getFile();
		
		if ( origFile == null )
			origFile = file;

		if ( file == null )
			file = origFile;
		
		setValue( FILE_KEY, null );
		setValue( ORIGINAL_FILE_KEY, null );
System.out.println("nullified \"file\"");
		super.outputXML( out, offset, rm );
		super.outputXML( System.out, offset, rm );
		
		String name;
		// Both files are written only when they differ and their lengths differ; otherwise only
		// FILE_KEY is written, and loading then uses the current file as the original.
		if ( origFile.equals( file ) == false && file.length() != origFile.length() ) {
			name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			out.println( offset + "<key>"+FILE_KEY+"</key>\n" + offset + "<resource>" + name + "</resource>" );

			name = rm.addUniqueResource( origFile.getName(), new FileResourceWriter( origFile ) );
			out.println( offset + "<key>"+ORIGINAL_FILE_KEY+"</key>\n" + offset + "<resource>" + name + "</resource>" );			
		}
		else {
			name = rm.addUniqueResource( file.getName(), new FileResourceWriter( file ) );
			out.println( offset + "<key>"+FILE_KEY+"</key>\n" + offset + "<resource>" + name + "</resource>" );
		}
		
		setValue( FILE_KEY, file);
		setValue( ORIGINAL_FILE_KEY, origFile );
	}

	public boolean getAllowsChildren() {
		return false;
	}
}
