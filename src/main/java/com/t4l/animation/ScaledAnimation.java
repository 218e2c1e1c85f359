/*
 * Presents another animation at a fixed width and height. Every other query and setter is
 * forwarded to it. Paint scales the graphics by the ratio of the new size to the wrapped size,
 * then either paints straight through that transform or, with renderFullSize set, paints the frame
 * at native size into a borrowed ARGB buffer and draws that buffer scaled using quality hints.
 */
package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class ScaledAnimation implements Animation
{

	int width, height;
	Animation anim;
	boolean renderFullSize;

	public ScaledAnimation( Animation animation, boolean renderFullSize, int scaledWidth, int scaledHeight ) {
		this.renderFullSize = renderFullSize;
		this.width = scaledWidth;
		this.height = scaledHeight;
		this.anim = animation;
	}

	public boolean canAdjustFps( ) {
		return anim.canAdjustFps( );
	}

	public AudioTrack getAudioTrack( int n ) {
		return anim.getAudioTrack( n );
	}

	public int getAudioTrackCount( ) {
		return anim.getAudioTrackCount( );
	}

	public int getFrameCount( ) {
		return anim.getFrameCount( );
	}

	public int getFrameLength( int which, int timescale ) {
		return anim.getFrameLength( which, timescale );
	}

	public int getHeight( ) {
		return height;
	}

	public double getLength( ) {
		return anim.getLength( );
	}

	public String getName( ) {
		return anim.getName( );
	}

	public int getPreferredTimeScale( ) {
		return anim.getPreferredTimeScale( );
	}

	public int getWidth( ) {
		return width;
	}

	public boolean isFrameAlphaEnabled( int frame ) {
		return anim.isFrameAlphaEnabled( frame );
	}

	public boolean isRenameable( ) {
		return anim.isRenameable( );
	}

	public Rectangle[] paint( Graphics2D g, int frame ) {
		// Float division keeps non-integer ratios. For example, wrapped 640x480 shown at 320x240
		// gives sx = sy = 0.5.
		float sx = (float)width / (float)anim.getWidth( );
		float sy = (float)height / (float)anim.getHeight( );
		// The transform is restored after painting, so the caller's coordinates are unchanged on
		// return; the rendering hints set below stay on g.
		AffineTransform oldT = g.getTransform( );
		g.scale( sx, sy );
		if ( !renderFullSize ) anim.paint( g, frame );
		else {
			// The buffer is borrowed from ImageUtilities and checked back in only after it has
			// been drawn, so it must not be used past that point.
			BufferedImage bi = ImageUtilities.checkoutImage( anim.getWidth( ), anim.getHeight( ), BufferedImage.TYPE_INT_ARGB, true );
			Graphics2D g2 = bi.createGraphics( );
			anim.paint( g2, frame );
			g2.dispose( );
			g.setRenderingHints( VisualComponent.qualityHints );
			g.drawImage( bi, 0, 0, null );
			ImageUtilities.checkinImage( bi );
		}
		g.setTransform( oldT );
		// Reports the whole scaled area as painted and drops the rectangles the wrapped paint
		// returned.
		return new Rectangle[] { new Rectangle( 0, 0, getWidth( ), getHeight( ) ) };
	}

	public void setFps( int fps ) {
		anim.setFps( fps );
	}

	public boolean setName( String name ) {
		return anim.setName( name );
	}

}
