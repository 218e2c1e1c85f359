package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/** Interface which is implemented to create transition plugins.
 */
public interface TransitionRenderer {
	/**
	 * Speed codes compared by equality in TransitionManager.getNames; a renderer returning any
	 * other value is never listed.
	 */
	public static final int FAST   = 0;
	public static final int MEDIUM = 1;
	public static final int SLOW   = 2;
	
	// Requires: Nothing
	// Results:  1) Returns names of the transition plug-in plus
	//              it's respective transitions if applicable.
	public String[] getNames(boolean supportRasterTransitions);
	
	// Requires: Nothing
	// Results:  1) Returns an estimate of the performance of the
	//              given transition.  Will either be FAST, MEDIUM, or SLOW.
	public int getEstimatedPerformance(String name, String options);
	
	// Requires: Nothing
	// Results:  1) Returns whether or not the given transition is
	//              opaque or not.
	public boolean isOpaque(String name, String options);
	
	// Requires: nothing
	// Results:  1) Returns the options that are available for
	//              the given transition type.
	public String[] getOptions(String name);
	
	// Requires: nothing
	// Results:  1) Paints the transition to the graphics context.
	//              Returns a rect which represents the area that
	//              was painted.  Set forceDraw to force this
	//              method to draw the entire image.
	public Rectangle paintTransition(Graphics2D g, BufferedImage src, BufferedImage dest, String name, String options, float percent, boolean forceDraw);
	
	// Requires: nothing
	// Results:  1) Paints the transition to the graphics context.
	//              Returns a rect which represents the area that
	//              was painted.  Set forceDraw to force this
	//              method to draw the entire image.
	public Rectangle paintTransition(Graphics2D g, Paintable src, Paintable dest, String name, String options, float percent, boolean forceDraw);
	
	// Requires: nothing
	// Results:  1) Prepares the given transition for rendering.
	public void prepareTransition(String name, String options, Dimension d);
	
	// Requires: nothing
	// Results:  1) Cleans up the given transition.
	public void finishedTransition(String name, String options, Dimension d);
}
