/*
 * Base class for controls attached to visual components on a VisualCanvasPanel. Subclasses must
 * implement hit-testing, event processing, painting and consumed-event notification. Bounds,
 * cursor and adjacent-bounds lookups have defaults, and each editing command defaults to returning
 * false, doing nothing.
 */
package com.t4l.visual.controls;

import com.t4l.awt.Transform;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class VisualComponentControls
{
	/**
	 * Defaults to null, giving no bounds of its own.
	 */
	public Rectangle getBounds(VisualComponent vc, VisualCanvasPanel vcp) { return null; }
	
	/**
	 * Defaults to null, supplying no cursor of its own.
	 */
	public Cursor getCursor(MouseEvent e, Point2D p) { return null; }
	
	/**
	 * Returns the given rectangle unchanged unless overridden.
	 */
	public Rectangle2D getAdjacentControlBounds(Rectangle2D rect, VisualComponent c, Transform t) { return rect; }
	
	public abstract boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp);
	
	/**
	 * Gets both the screen transform and the source transform. The animation subclass returns true
	 * only while it handles a thumb drag.
	 */
	public abstract boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform sourceTransform, boolean insideVCP);
	
	public abstract boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform, AffineTransform sourceTransform);
	
	public abstract void eventWasConsumed(AWTEvent e);
	
	public boolean copySelection()
	{
		return false;
	}
	
	public boolean cutSelection()
	{
		return false;
	}
	
	/**
	 * The move by dx and dy under the given key does nothing by default and returns false.
	 */
	public boolean translate(double dx, double dy, Object key)
	{
	    return false;
	}
	
	public boolean pasteFromClipboard()
	{
		return false;
	}
	
	public boolean selectAll()
	{
		return false;
	}
	
	public boolean deleteSelection()
	{
		return false;
	}

	public boolean unselect()
	{
		return false;
	}
	
	public boolean duplicateSelection()
	{
		return false;
	}
}
