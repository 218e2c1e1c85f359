package com.obberex;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;

/**
 * One track of a <code>Timeline</code>: it paints the strip the thumb runs along,
 * and may take the mouse events and drops that fall on it.
 */
public abstract class TimelineTrack {
	/** The track a timeline paints where it has none of its own. */
	public static TimelineTrack createDefaultTrack() {
		return new DefaultTimelineTrack(null);
	}

	/**
	 * Paints this track in the given bounds.
	 * @return false if the track painted nothing, so the timeline paints its default track.
	 */
	public abstract boolean paint(Graphics2D g, Component comp, int x, int y, int width, int height, int whichTrack);

	/** @return true if this track used the event, so the timeline leaves it alone. */
	public boolean processMouseEvent(MouseEvent e, Component comp) {
		// By default nothing is consumed, so the timeline handles every event itself.
		return false;
	}

	/** The cursor over this track, or null for the timeline's own. */
	public Cursor getCursor() {
		// Null keeps whatever cursor the timeline already shows.
		return null;
	}

	/** Whether this track holds the focus within its timeline. */
	public boolean hasFocus() {
		// By default a track never takes the focus from its timeline.
		return false;
	}

	/** Something is dragged over this track, at a point relative to the track's top. */
	public void dragOver(DropTargetDragEvent e, Point p, Timeline timeline) {
	}

	/** The drag left this track. */
	public void dragExit(DropTargetEvent e, Timeline timeline) {
	}

	/** Something was dropped on this track, which takes nothing by default. */
	public void drop(DropTargetDropEvent e, Point p, Timeline timeline) {
		// A refused drop must still be completed, so the drag source learns it ended; false says
		// nothing was taken.
		e.dropComplete(false);
	}
}
