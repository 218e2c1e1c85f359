/*
 * Stand-in for the glf com.sun.glf.Composition: something of a given size that
 * paints itself.
 */
package com.sun.glf;

import java.awt.Dimension;
import java.awt.Graphics2D;

public interface Composition {
	Dimension getSize();

	void paint(Graphics2D g);
}
