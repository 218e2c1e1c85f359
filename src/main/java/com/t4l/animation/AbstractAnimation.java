package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * This class provides basic implementation for parts of the Animation interface.
 */
public abstract class AbstractAnimation implements Animation {

	protected Vector audioEntries = new Vector();
	String name = "Untitled";

	/**
	 * Base versions describe an empty animation: zero frames, no audio, and a length of 0 seconds.
	 */
	public String getName( ) {
		return name;
	}

	public Object getFrame( int x ) {
		return null;
	}

	/**
	 * Generally overriden by implementation class.
	 */
	public boolean setName( String s ) {
		if ( s == null ) throw new NullPointerException( );
		// Returns true when the new name equals the old one, so a false result means the name
		// actually changed.
		boolean same = s.equals( name );
		name = s;
		return same;
	}

	/**
	 * Generally overriden by implementation class.
	 */
	public boolean isRenameable( ) {
		return true;
	}

	/**
	 * Generally overriden by implementation class.
	 */
	public boolean isFrameAlphaEnabled( int frame ) {
		return false;
	}

	public int getFrameCount( ) {
		return 0;
	}

	public int getAudioTrackCount( ) {
		return 0;
	}

	public AudioTrack getAudioTrack( int index ) {
		return null;
	}

	public BufferedImage getBufferedImage( int frame ) {
		return null;
	}

	/**
	 * Generally overriden by implementation class.
	 */
	public int getFrameLength( int which, int denominator ) {
		return 0;
	}

	public int getPreferredTimeScale( ) {
		return 1000;
	}

	/**
	 * Sums every frame's length in the preferred time scale and divides once, so with a scale of
	 * 1000 and three frames of 40 the result is 120 / 1000 = 0.12 seconds.
	 */
	public double getLength( ) {
		double total = 0;
		for ( int frame = 0; frame < getFrameCount( ); frame++ )
			total += (double)getFrameLength( frame, getPreferredTimeScale( ) );
		return total / (double)getPreferredTimeScale( );
	}

	/**
	 * Generally overriden by implementation class.
	 */
	public void setFps( int fps ) {
		// Callers should check canAdjustFps before calling this, because the base version always
		// throws.
		throw new RuntimeException( "The program attempted to change the playback " +
			"rate of an animation.  This particular animation did not support the " +
			"ability to change the playback rate." );
	}

	public abstract Rectangle[] paint( Graphics2D g, int frame );

	public abstract int getWidth( );
	public abstract int getHeight( );

	/**
	 * Generally overriden by implementation class.
	 */
	public boolean canAdjustFps( ) {
		return false;
	}

}
