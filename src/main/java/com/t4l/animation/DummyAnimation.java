/*
 * Supplies a placeholder animation with two modes. With no wrapped animation it paints 20 gradient
 * frames on a 320x240 area, each lasting 10 units at a time scale of 100, so 2 seconds in all.
 * With a wrapped animation it reports that animation's size, name, audio and time scale, but
 * collapses it into one frame that lasts the animation's whole length.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class DummyAnimation extends AbstractAnimation
{

	Animation orig = null;
	public DummyAnimation ( ) {}
	public DummyAnimation ( Animation animation ) {
		orig = animation;
	}

	Rectangle rectangle = new Rectangle( 0, 0, 320, 240 );
	public int getWidth( ) {
		if ( orig != null ) return orig.getWidth( );
		return rectangle.width;
	}

	String name = "Untitled";
	public String getName( ) {
		if ( orig != null ) return orig.getName( );
		return this.name;
	}

	/**
	 * The name is stored here as well as in any wrapped animation, and true is returned whether or
	 * not it changed.
	 */
	public boolean setName( String s ) {
		if ( orig != null ) orig.setName( s );
		this.name = s;
		return true;
	}

	public int getFrameCount( ) {
		// A wrapped animation always counts as one frame, which is why paint asks it for frame 0
		// only.
		if ( orig != null ) return 1;
		return 20;
	}

	public int getPreferredTimeScale( ) {
		if ( orig != null ) return orig.getPreferredTimeScale( );
		return 100;
	}

	public int getAudioTrackCount( ) {
		if ( orig != null ) return orig.getAudioTrackCount( );
		return 0;
	}

	public AudioTrack getAudioTrack( int index ) {
		if ( orig != null ) return orig.getAudioTrack( index );
		return null;
	}

	public int getFrameLength( int frame, int timeScale ) {
		// The single frame spans the wrapped length converted to timeScale units and rounded to
		// nearest. For example, 2.5 seconds at scale 100 gives 250.
		if ( orig != null ) return (int)( orig.getLength( ) * timeScale + 0.5 );
		return 10;
	}

	public int getHeight( ) {
		if ( orig != null ) return orig.getHeight( );
		return rectangle.height;
	}

	public Rectangle[] paint( Graphics2D graphics, int frame ) {
		if ( orig != null ) return orig.paint( graphics, 0 );
		if ( graphics instanceof Graphics2D ) {
			Graphics2D g = graphics;
			// Colours shift with frame/20 using integer maths. For example, at frame 10 the start
			// red is 255*10/20 = 127.
			GradientPaint gradient = new GradientPaint( 0, 10, new Color( 255 * frame / getFrameCount( ), 0, 255 ),
				frame, 20 - frame, new Color( 0, 255 - 255 * frame / getFrameCount( ), 255 * frame / getFrameCount( ) ), true );
			g.setPaint( gradient );
		} else {
			graphics.setColor( new Color( 255 * frame / getFrameCount( ), 20, 220 ) );
		}
		graphics.fillRect( 0, 0, rectangle.width, rectangle.height );
		return new Rectangle[] { rectangle };
	}

	public static void main( String[] args ) {
	}

}
