package com.t4l.util;

import com.t4l.Tech4Learning;
import com.t4l.io.FileManager;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * An implementation of Map designed to store items on disk rather than in memory.
 * The internal implementation write objects to a shared disk file across which each entry
 * occupies a certain number of bytes. When setting a value, a check is first done to
 * see if a segment exists with the same key. If so, and if that segment is large enough for
 * the new object, then the new object is written to disk over the old. If not, then a 
 * search for unused space that is large enough is searched for. If no such space is available,
 * the object is added to the end of the RandomAccessFile and the internal map is updated
 * with the new entry. If garbage objects are sufficiently large and many, the setting/using
 * this class will become fragmented.
 */
public class DiskHashMap
    extends HashMap
    implements Serializable
{
    /**
     * The backing file; it is reopened by path after deserialization, since the RandomAccessFile
     * is transient.
     */
    File file;
    transient RandomAccessFile raf;
    /**
     * Free segments of the file, keyed by Integer start offset; each value is a DiskMapEntry whose
     * max bytes may be reused by a later put.
     */
    HashMap garbage = new HashMap();
    /**
     * Offset of the first byte never handed out; new segments are appended here, so it only grows
     * and is never lowered by removals.
     */
    long last_used_byte = 0;
    /**
     * Size the file is preset to when first opened; zero or less leaves its length as found.
     */
    long initial_filesize = 1024 * 1024;  // 1MB
    long increment_filesize = 1024 * 512; // 512Kb = /2 of initial
    
    /**
     * One segment of the file: start offset, length of the bytes now stored, and max capacity
     * reserved. Invariant: length <= max.
     */
    class DiskMapEntry implements Serializable
    {
	int start, length, max;
    	
	public DiskMapEntry( int start, int length )
	{
	    this.start = start;
	    this.length = length;
	    // Capacity is fixed at creation, so a shorter value written later keeps the full slot for
	    // future growth.
	    this.max = length;
	}
    	
	public int getLength()
	{
	    return length;
	}
    	
	public int getStart()
	{
	    return start;
	}
    	
	public int getMax()
	{
	    return max;
	}
    	
	public void setLength( int l )
	{
	    length = l;
	}
    	
	private void writeObject( ObjectOutputStream out )
	    throws IOException
	{
	    out.defaultWriteObject();
	    out.writeInt( start );
	    out.writeInt( length );
	    out.writeInt( max );
	}
    	
	private void readObject( ObjectInputStream in )
	    throws IOException, ClassNotFoundException
	{ 
	    in.defaultReadObject();
	    start = in.readInt();
	    length = in.readInt();
	    max = in.readInt();
	}
    };
    
    /** Constructs a new disk map with a temporary file backin to write to. */
    public DiskHashMap()
    {
	super();
	try { file = FileManager.createTempFile(); }
	catch ( IOException e ) { e.printStackTrace(); }
    }
    
    /** Constructs a new disk map that is backed by the specified file. */
    public DiskHashMap( File f )
    {
	super();
	file = f;
    }
    
    /** Constructs a DiskHashMap with the given init and increment values. */
    public DiskHashMap( long initial_filesize, long increment_filesize )
    {
	this();
	this.initial_filesize = initial_filesize;
	this.increment_filesize = increment_filesize;
    }
    
    public String toString()
    {
	return "DiskHashMap File:"+file.getAbsolutePath()+" Filesize:"+file.length()+" Size:"+super.size()+" Fragmentation:"+getMapFragmentation()+" Garbage:"+garbage.size();
    }

    private void initialize()
    {
	if ( raf != null ) return;
	try
	{
	    raf = new RandomAccessFile( file, "rw" );
	    // Presizes the file once, on the first use of get, put or serialization.
	    if ( ( initial_filesize > 0 ) && ( raf.length() < initial_filesize ) ) raf.setLength( initial_filesize );
	}
	catch ( Exception e ) { e.printStackTrace(); }
    }
    
    public boolean containsValue( Object value )
    {
	Iterator it = super.keySet().iterator();
	while ( it.hasNext() )
	{
	    Object v = get( it.next() );
	    if ( ( value == null ) ? ( v == null ) : value.equals( v ) ) return true;
	}
	return false;
    }
    
    public Object get( Object key )
    {
	initialize();
	
	// Seek and read/write must not interleave between threads, since they share one file pointer.
	synchronized ( raf )
	{
	    // Non-DiskMapEntry values are ones that could not be serialized and are held in memory as
	    // they are.
	    if ( ( super.get( key ) != null ) && ( super.get( key ) instanceof DiskMapEntry ) )
	    {
		try
		{
		    DiskMapEntry e = (DiskMapEntry)super.get( key );
		    // Reads only length bytes, not max; the rest of the slot may hold leftovers of a
		    // larger earlier value.
		    byte[] b = new byte[ e.getLength() ];

		    raf.seek( e.getStart() );
		    raf.readFully( b );

		    return decode( b );
		}
		catch ( Exception e )
		{
		    // Couldn't get object, so return actual value instead...
		    System.err.println( "Error getting "+key );
		    e.printStackTrace();
		}
	    }

	    return super.get( key );
	}
    }
    
    public Object put( Object key, Object value )
    {
	initialize();

	synchronized ( raf )
	{
	    // Only serializable values can be written to disk; others are stored in memory as normal...
	    if ( value instanceof Serializable )
	    {
		try
		{
		    byte[] e = encode( value );
		    DiskMapEntry entry = null;
                
		    // If object exists, and new size is same or less, then
		    // replace old object with new one at the same byte offset...
		    if ( ( super.get( key ) != null ) && ( super.get( key ) instanceof DiskMapEntry ) )
		    {
			DiskMapEntry dme = (DiskMapEntry)super.get( key );
                    
			// E.g. max 100 and a new 60-byte value: the slot is reused with length 60, and the
			// other 40 bytes stay reserved to this key.
			if ( dme.getMax() >= e.length )
			{
			    // Record that old object has smaller (or equal) size...
			    dme.setLength( e.length );
			    entry = dme;
			}
			else addGarbageEntry( dme );
			// Cleared first so a failure below does not leave the old slot mapped to the key.
			super.remove( key );
		    }

		    // Attempt to find an already allocated and unused region in file that is large enough for new object...
		    if ( entry == null ) entry = getGarbageEntry( e.length );
                
		    // Increment file size if necessary...
		    if ( entry == null )
		    {
			// Grows by a single increment; writing past the end extends a RandomAccessFile anyway,
			// so this only preallocates. E.g. length 1,048,576, last_used_byte 1,048,500, 100
			// bytes needed: length becomes 1,572,864.
			if ( ( increment_filesize > 0 ) && ( last_used_byte + e.length > raf.length() ) ) raf.setLength( raf.length() + increment_filesize );
			// Offsets are stored as int, so positions beyond Integer.MAX_VALUE cannot be
			// represented.
			entry = new DiskMapEntry(  (int)last_used_byte, e.length );
			last_used_byte += e.length;
		    }

		    // Save object to file (old or at end) and record length into internal map...
		    raf.seek( entry.getStart() );
		    raf.write( e );
		    return super.put( key, entry );
		}
		catch ( Exception e ) { System.err.println( "Cannot serialize object:"+value.getClass() ); }
	    }
	    else System.err.println( "Cannot serialize object:"+value.getClass() );

	    // Reached when the value is not serializable or encoding failed; any disk slot the key
	    // held is released before the value is kept in memory.
	    if ( ( super.get( key ) != null ) && ( super.get( key ) instanceof DiskMapEntry ) ) addGarbageEntry( (DiskMapEntry)super.get( key ) );

	    return super.put( key, value );
	}
    }
    public Object remove( Object key )
    {
	Object old = get( key );
	// Frees the disk slot so a later put can reuse its bytes.
	if ( ( super.get( key ) != null ) && ( super.get( key ) instanceof DiskMapEntry ) ) addGarbageEntry( (DiskMapEntry)super.get( key ) );
	super.remove( key );
	return old;
    }
    
    /** Utility method to convert an serializable object into a byte array. */
    private byte[] encode( Object obj )
	throws Exception
    {
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	ObjectOutputStream oos = new ObjectOutputStream( bos );
	oos.writeObject( obj );
	oos.close();
	bos.close();
	    
	return bos.toByteArray();
    }
    
    /** Utility method to convert a byte array back into a serializable object. */
    private Object decode( byte[] bytes )
	throws Exception
    {
	ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
	ObjectInputStream ois = new ObjectInputStream( bis );
	Object obj = ois.readObject();
	ois.close();
	bis.close();
	    
	return obj;
    }
    
    private void addGarbageEntry( DiskMapEntry entry )
    {
	// Check to see if an existing entry is next to this garbage entry, and consolidate the two if possible...
	Integer ends = new Integer( entry.getStart() + entry.getMax() );

	if ( garbage.get( ends ) != null )
	{
	    DiskMapEntry existing = (DiskMapEntry)garbage.get( ends );
	    garbage.remove( ends );

	    // Grow existing entry to encompass new entry...
	    DiskMapEntry newEntry = new DiskMapEntry( entry.getStart(), existing.getMax() + entry.getMax() );
	    garbage.put( new Integer( newEntry.getStart() ), newEntry );
	}
	else garbage.put( new Integer( entry.getStart() ), entry );
	super.remove( entry );
    }
    
    /**
     * Returns the first free segment, in hash order, with max >= length, removing it from the free
     * list; null if none fits.
     */
    private DiskMapEntry getGarbageEntry( int length )
    {
	Set keys = garbage.keySet();
	Iterator it = keys.iterator();
    	
	while ( it.hasNext() )
	{
	    Object key = it.next();
	    DiskMapEntry e = (DiskMapEntry)garbage.get( key );
    			
	    // If garbage is big enough to hold object, the recycle!
	    if ( e.getMax() >= length )
	    {
		// The whole segment is handed out; any bytes beyond length stay inside it as capacity.
		e.setLength( length );
		garbage.remove( key );
		return e;
	    }
	}
	    
	return null;
    }

    /**
     * Method to calculate current fragmentation as the average of the used/allocated
     * ratio of every stored segment and the size/filesize ratio of every garbage segment.
     */
    public float getMapFragmentation()
    {
	float count = 0, frag = 0;
	
	// For all DiskMapEntries in Map entry, calculate their used/allocated ratio...
	Set keys = super.keySet();
	Iterator it = keys.iterator();
	while ( it.hasNext() )
	{
	    Object key = it.next();
	    Object value = super.get( key );
	    if ( value instanceof DiskMapEntry )
	    {
		count++;
		DiskMapEntry e = (DiskMapEntry)value;
		// E.g. 60 bytes used in a 100-byte slot adds 0.6.
		frag += (float)e.getLength() / (float)e.getMax();
	    }
	}
	    
	// For all DiskMapEntries in garbage entry, calculate their ratio by file size...
	keys = garbage.keySet();
	it = keys.iterator();
	float l = file.length();
	while ( it.hasNext() )
	{
	    Object key = it.next();
	    Object value = garbage.get( key );
	    if ( value instanceof DiskMapEntry )
	    {
		count++;
		DiskMapEntry e = (DiskMapEntry)value;
		// E.g. a 262,144-byte free segment in a 1,048,576-byte file adds 0.25.
		frag += e.getMax() / l;
	    }
	}
    	
	// Avoids 0/0 when nothing is stored or free.
	if ( count == 0 ) return 0;
	return frag / count;
    }

    private void writeObject( ObjectOutputStream out )
	throws IOException
    {
	initialize();
	// Closes the file so all written bytes are on disk before the map is serialized.
	raf.close();
	raf = null;
    	
	out.defaultWriteObject();
	out.writeObject( file );
	out.writeObject( garbage );
    }
    private void readObject( ObjectInputStream in )
	throws IOException, ClassNotFoundException
    { 
	initialize();
    	
	in.defaultReadObject();
	file = (File)in.readObject();
	garbage = (HashMap)in.readObject();
    	
	// Reopens the file by the restored path.
	initialize();
    }
    
    
    /**
     * Timing and round-trip exercise of the map.
     */
    public static void main( String[] args )
    {
	long st = System.currentTimeMillis();
	SpellCheck.initialize( false );
	System.out.println( "SpellCheck: "+(System.currentTimeMillis() - st ) );
	
if ( true ) System.exit( 0 );

	int cycles = 10000;
	
	DiskHashMap dmap = new DiskHashMap();
	String str = "Lorem ipsum dolor sit amet.";
	String strLong = "Lorem ipsum dolor sit amet, consectetuer adipiscing elit nullam.";
	
	long s = System.currentTimeMillis();
	for ( int i=0; i<cycles; i++ ) 
	{
	    Object key = new Integer( i );
	    dmap.put( key, str );
	}
	System.out.println( "dmap put: "+( System.currentTimeMillis() - s ) );
    	
	s = System.currentTimeMillis();
	Set keys = dmap.keySet();
	Object[] k = keys.toArray();
	for ( int i=0; i<k.length; i++ ) { dmap.get( k[i] ); }
	System.out.println( "dmap get: "+( System.currentTimeMillis() - s ) );
    	
	s = System.currentTimeMillis();
	keys = dmap.keySet();
	k = keys.toArray();
	for ( int i=0; i<k.length; i++ ) 
	{
	    dmap.put( k[i], strLong );
	}
	System.out.println( "dmap put long: "+( System.currentTimeMillis() - s ) );
    	
	s = System.currentTimeMillis();
	keys = dmap.keySet();
	k = keys.toArray();
	for ( int i=0; i<k.length; i++ ) 
	{
	    dmap.put( k[i], str );
	}
	System.out.println( "dmap put shorter: "+( System.currentTimeMillis() - s ) );
    	
	BufferedImage image = new BufferedImage( 500, 500, BufferedImage.TYPE_INT_ARGB );
    	
	s = System.currentTimeMillis();
	keys = dmap.keySet();
	k = keys.toArray();
	for ( int i=0; i<k.length; i++ ) 
	{
	    dmap.put( k[i], strLong );
	}
	System.out.println( "dmap put long: "+( System.currentTimeMillis() - s ) );
    	
	Integer n = new Integer( 432 );
	dmap.put( "testint", n );
	Object g = dmap.get( "testint" );
	System.out.println( g.getClass() );

	
	VisualCanvas vc = new VisualCanvas( Color.black, 800, 600 );
	dmap.put( "canvas", vc );
    	
	g = dmap.get( "canvas" );
	System.out.println( g.getClass() );
	vc = null;
	vc = (VisualCanvas)g;
	vc.hasThumbnail();

	vc.add( new VisualImage( image ) );
	
	try 
	{
	    	
	    URL url = Tech4Learning.class.getResource( "resources/shapes/star.snippet" );
	    VisualMember[] vm = VisualMember.createVisualMember( url, null );
	    vc.add( vm[0] );
	    dmap.put( "shapes", vm );
	}
	catch ( Exception e ) { e.printStackTrace(); }
    	
	dmap.put( "canvas", vc );
    	
	System.out.println( dmap.toString() );
    }
}
