/*
 * Stand-in for the glf com.sun.glf.LayerComposition: a composition of a given
 * size made of layers painted one over another, each through its transform.
 */
package com.sun.glf;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class LayerComposition implements Composition {
	private final Dimension size;
	private Layer[] layers = new Layer[0];

	public LayerComposition(Dimension size) {
		this.size = new Dimension(size);
	}

	public void setLayers(Layer[] layers) {
		this.layers = (Layer[]) layers.clone();
	}

	public Layer[] getLayers() {
		return (Layer[]) layers.clone();
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public Rectangle2D getBounds() {
		return new Rectangle(0, 0, size.width, size.height);
	}

	public void paint(Graphics2D g) {
		for (int i = 0; i < layers.length; i++) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.transform(layers[i].getTransform());
			layers[i].paint(g2);
			g2.dispose();
		}
	}
}
