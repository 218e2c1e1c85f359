package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.util.Nameable;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Frame indices run from 0 to getFrameCount() - 1 and are used the same way by paint,
 * getFrameLength and isFrameAlphaEnabled.
 */
public interface Animation extends Nameable {

	public String getName( );

	public boolean setName( String s );

	public boolean isRenameable( );

	/**
	 * Whether the specified frame uses alpha.
	 * If this returns false, then the frame should contain no alpha value of 0 (transparent)
	 * (maybe faster paint performance then).
	 */
	public boolean isFrameAlphaEnabled( int n );

	public int getFrameCount( );

	// methods specifically to support sounds
	public int getAudioTrackCount( );
	public AudioTrack getAudioTrack( int n );

	/**
	 * Returns the frame's duration in units of 1/denominator seconds, so a 0.1 second frame asked
	 * for with 1000 gives 100.
	 */
	public int getFrameLength( int frame, int denominator );
	public int getPreferredTimeScale( );
	public double getLength( );

	public void setFps( int fps );

	/**
	 * Returns the areas painted for this frame.
	 */
	public Rectangle[] paint( Graphics2D g, int frame );
	public abstract int getWidth( );
	public abstract int getHeight( );

	public boolean canAdjustFps( );

}
