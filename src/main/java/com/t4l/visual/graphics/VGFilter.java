package com.t4l.visual.graphics;

import java.awt.geom.Rectangle2D;

/**
 * Converts a Paint or Stroke that is about to be given to a member drawn by a
 * VisualGraphics2D, such as a paint type the document cannot store.
 */
public interface VGFilter {
	/**
	 * Returns the object to use in place of obj; an object this filter does not handle is
	 * returned unchanged.
	 * 
	 * @param obj
	 *            a Paint or a Stroke
	 * @param bounds
	 *            the bounds of the member it is for
	 */
	public Object filter(Object obj, Rectangle2D bounds);
}
