/*
 * Renders a brush by filling or stroking a shape scaled by the target image's width and height, so
 * shape coordinates from 0 to 1 span the whole image. The image is cleared to transparent first
 * and then drawn in the given paint with antialiasing and quality hints. Spacing is derived from a
 * base value and grows as softness falls.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

class BasicBrush extends AbstractBrush {

	int width = 100;
	int height = 100;

	Shape shape;
	String name;
	boolean softness;
	/**
	 * A positive value makes getImage stroke the shape's outline with this width instead of
	 * filling it; the default -1 means fill.
	 */
	float stroke = -1;
	double spacing = -1;

	protected BasicBrush(Shape shape, String name, boolean softness, double spacing) {
		this.shape = shape;
		this.name = name;
		this.softness = softness;
		this.spacing = spacing;
	}

	public String getName() {
		return name;
	}

	public Dimension getDimension() {
		return new Dimension(width, height);
	}

	public boolean hasSoftness() {
		return softness;
	}

	public boolean has3D() {
		return false;
	}

	public void setStroke(float f) {
		stroke = f;
	}

	public BufferedImage getImage(BufferedImage image, Paint fill) {
		if (image == null) {
			// Without a target image, one is obtained from ImageUtilities.checkoutImage at the
			// brush's default 100x100 size.
			image = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		int w = image.getWidth();
		int h = image.getHeight();

		Graphics2D g = image.createGraphics();
		g.setPaint(fill);
		// The Clear composite makes every pixel fully transparent, so a reused image keeps none of
		// its earlier content under the new shape.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

		g.setPaint(fill);

		if (stroke > 0) {
			// The scale leaves room for the stroke width, for example w = 100 and stroke = 2 give
			// a scale of 98.
			g.setTransform(AffineTransform.getScaleInstance(w - stroke, h - stroke));
			g.setStroke(new BasicStroke(stroke));
			g.draw(shape);
		} else {
			g.setTransform(AffineTransform.getScaleInstance(w, h));
			g.fill(shape);
		}

		g.dispose();

		return image;
	}

	/**
	 * Because this takes a softness argument it is an overload, and the inherited no-argument
	 * calculateSpacing still returns -1.
	 */
	public double calculateSpacing(double softness) {
		if (spacing > 0) {
			// Example: spacing 0.1 with softness 0.5 gives 0.1 + 0.05 * 10 = 0.6, and softness 1
			// leaves it at 0.1.
			return spacing + (spacing * (1d - softness)) * 10d;
		} else {
			return super.calculateSpacing();
		}
	}
}
