/*
 * Stand-in for the glf com.sun.glf.LayerComposition: a composition of a given
 * size, to which no layers are added: it paints nothing.
 */
package com.sun.glf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class LayerComposition implements Composition {
	private final Dimension size;

	public LayerComposition(Dimension size) {
		this.size = new Dimension(size);
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public Rectangle2D getBounds() {
		return new Rectangle(0, 0, size.width, size.height);
	}

	public void paint(Graphics2D g) {
	}
}
