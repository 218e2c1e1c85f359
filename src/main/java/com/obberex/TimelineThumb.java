package com.obberex;

import java.awt.Component;
import java.awt.Graphics;

/**
 * The thumb of a <code>Timeline</code>, which marks (and drags) its current tick.
 */
public abstract class TimelineThumb {
	/** The thumb a new timeline starts with. */
	public static TimelineThumb createDefaultThumb() {
		// Each call makes a new thumb, so timelines never share one.
		return new DefaultTimelineThumb();
	}

	/**
	 * Paints the thumb in the given bounds.
	 * @param focused whether the timeline has the focus.
	 * @param selected whether the user is pressing the thumb.
	 */
	public abstract void paint(Graphics g, Component c, boolean focused, boolean selected, int x, int y, int width, int height);

	/** Whether the thumb casts a shadow on the track after it. */
	public boolean hasShadow() {
		// Subclasses that paint a shadow override this; the default thumb casts none.
		return false;
	}
}
