/*
 * Stand-in for the glf com.sun.glf.Layer: one layer of a LayerComposition,
 * painted through its own transform.
 */
package com.sun.glf;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public abstract class Layer {
	private final LayerComposition parent;
	private AffineTransform transform = new AffineTransform();

	public Layer(LayerComposition parent) {
		this.parent = parent;
	}

	public LayerComposition getParent() {
		return parent;
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public void setTransform(AffineTransform transform) {
		this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
	}

	/** The area this layer paints, before its transform. */
	public abstract Rectangle2D getBounds();

	public abstract void paint(Graphics2D g);
}
