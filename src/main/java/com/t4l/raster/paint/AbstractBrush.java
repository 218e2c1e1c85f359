/*
 * Defines what every brush offers: a name, a size, an image rendered with a given fill, and
 * optional softness, 3D, hotspot, outline and spacing features. Subclasses must implement the
 * abstract queries. The optional setters here do nothing, and the getters return neutral values:
 * -1, false or null.
 */
package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public abstract class AbstractBrush {
	abstract public String getName();

	abstract public Dimension getDimension();

	abstract public BufferedImage getImage(BufferedImage brush, Paint fill);

	abstract public boolean hasSoftness();

	public void setSoftness(float f) {
	}

	public float getSoftness() {
		return -1f;
	}

	abstract public boolean has3D();

	public void set3D(boolean b) {
	}

	public boolean get3D() {
		return false;
	}

	public Point2D getHotspot() {
		return null;
	}

	public Shape getOutline() {
		// Delegates with a null transform, so a subclass only needs to override the transform
		// overload to support both forms.
		return getOutline(null);
	}

	public Shape getOutline(AffineTransform t) {
		return null;
	}

	/**
	 * Return the spacing in mouse events, or -1 if the brush defines none.
	 */
	public double calculateSpacing() {
		return -1d;
	}
}
