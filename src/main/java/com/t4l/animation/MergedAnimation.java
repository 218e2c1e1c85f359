/*
 * Plays several animations back to back as one. Frame numbers are global: each per-frame call
 * walks the array, subtracting each child's frame count until the number falls inside a child,
 * then forwards the local number to that child. Frame count and length are sums, width and height
 * are the largest of any child, fps changes go to every child, and the time scale grows until
 * every child's scale divides it.
 */
package com.t4l.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * MergedAnimation merges several individual Animation objects
 * into one, one after the other.  It does this by asking the
 * animations that it contains how many frames they have,
 * sorting out frames assigned to it's animations, and it takes
 * the union of such information as its-own.
 */
public class MergedAnimation extends AbstractAnimation {

	String name;
	Animation[] array;

	public MergedAnimation( Animation[] array, String name ) {
		this.name = name;
		this.array = array;
	}

	public boolean setName( String name ) {
		this.name = name;
		return true;
	}

	public String getName( ) {
		return this.name;
	}

	public boolean isFrameAlphaEnabled( int frame ) {
		int index = 0;
		// Precondition: 0 <= frame < getFrameCount(), or the walk runs past the last child. For
		// example, with counts 5 and 3, frame 6 becomes child 1, frame 1.
		while ( frame >= array[index].getFrameCount( ) ) {
			frame -= array[index].getFrameCount( );
			index++;
		}
		return array[index].isFrameAlphaEnabled( frame );
	}

	public int getFrameCount( ) {
		int sum = 0;
		for ( int i = 0; i < array.length; i++ ) sum += array[i].getFrameCount( );
		return sum;
	}

	public int getFrameLength( int which, int denominator ) {
		int index = 0;
		while ( which >= array[index].getFrameCount( ) ) {
			which -= array[index].getFrameCount( );
			index++;
		}
		return array[index].getFrameLength( which, denominator );
	}

	public int getPreferredTimeScale( ) {
		// This needs at least one child. For example, scales 600 and 1000 step 600, 1200, 1800,
		// 2400 and stop at 3000, the first multiple of 600 divisible by 1000.
		int timeScale = array[0].getPreferredTimeScale( );
		for ( int i = 1; i < array.length; i++ ) {
			int other = array[i].getPreferredTimeScale( );
			int step = timeScale;
			while ( ( timeScale % other ) != 0 ) timeScale += step;
		}
		return timeScale;
	}

	public double getLength( ) {
		double total = 0;
		// Sums each child's own length instead of totalling frame lengths at the merged time
		// scale.
		for ( int i = 0; i < array.length; i++ ) total += array[i].getLength( );
		return total;
	}

	public void setFps( int fps ) {
		for ( int i = 0; i < array.length; i++ ) array[i].setFps( fps );
	}

	public Rectangle[] paint( Graphics2D g, int frame ) {
		int index = 0;
		while ( frame >= array[index].getFrameCount( ) ) {
			frame -= array[index].getFrameCount( );
			index++;
		}
		return array[index].paint( g, frame );
	}

	public int getWidth( ) {
		int max = 0;
		for ( int i = 0; i < array.length; i++ ) max = Math.max( max, array[i].getWidth( ) );
		return max;
	}

	public int getHeight( ) {
		int max= 0;
		for ( int i = 0; i < array.length; i++ ) max = Math.max( max, array[i].getHeight( ) );
		return max;
	}

	public boolean canAdjustFps( ) {
		boolean possible = true;
		// True only if every child can adjust; an empty array gives true.
		for ( int i = 0; i < array.length; i++ ) possible = possible && array[i].canAdjustFps( );
		return possible;
	}

}
