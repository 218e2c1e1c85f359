/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSBounds: a rectangle
 * (in twips) handing on to Transform 3's Bounds.
 */
package com.flagstone.transform;

import com.flagstone.transform.datatype.Bounds;

public class FSBounds {
	private final Bounds bounds;

	public FSBounds(int minX, int minY, int maxX, int maxY) {
		this(new Bounds(minX, minY, maxX, maxY));
	}

	public FSBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public int getMinX() {
		return bounds.getMinX();
	}

	public int getMinY() {
		return bounds.getMinY();
	}

	public int getMaxX() {
		return bounds.getMaxX();
	}

	public int getMaxY() {
		return bounds.getMaxY();
	}
}
