/*
 * A scrollable panel that shows a BufferedImage, or the inherited paintable in its place when
 * paintPaintable is on and a paintable is set. The contents size, the checkerboard choice and
 * paintContents all go through showingPaintable, so the scrolled area and the drawing agree on
 * what is shown.
 */
package com.t4l.swing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A scrollable preview of an image; it may show a <code>Paintable</code> in the
 * image's place (see <code>setPaintingPaintable()</code>).
 */
public class BufferedImagePanel extends ScrollablePaintable {
	private static final long serialVersionUID = 1L;

	protected BufferedImage image;
	/** Whether the paintable is shown instead of the image. */
	protected boolean paintPaintable = false;

	public BufferedImagePanel() {
		this(null);
	}

	public BufferedImagePanel(BufferedImage image) {
		super(null);
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
		repaint();
	}

	public void setPaintingPaintable(boolean b) {
		paintPaintable = b;
		repaint();
	}

	boolean showingPaintable() {
		return paintPaintable && paintable != null;
	}

	public int getContentsWidth() {
		if (showingPaintable()) return paintable.getWidth();
		// With no image the width is -1, as is the height below.
		return image == null ? -1 : image.getWidth();
	}

	public int getContentsHeight() {
		if (showingPaintable()) return paintable.getHeight();
		return image == null ? -1 : image.getHeight();
	}

	/** Whether the checkerboard shows: behind a paintable, or an image that has transparency. */
	protected boolean drawCheckerboard() {
		// A paintable always gets the checkerboard; an image gets it only when its color model has
		// alpha.
		if (showingPaintable()) return true;
		return image != null && image.getColorModel().hasAlpha();
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) throws NoninvertibleTransformException {
		if (showingPaintable()) {
			// The superclass paints the paintable.
			super.paintContents(g, screenTransform, abstractTransform, bounds);
			return;
		}
		if (image == null) {
			paintEmptyContents(g, getContentPanel().getWidth(), getContentPanel().getHeight());
			return;
		}
		// The checkerboard is drawn first, at the image's own size, so it shows through
		// transparent pixels but not around the image.
		if (drawCheckerboard())
			paintCheckerboard(g, screenTransform, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, null);
		paintGhostMessage(g, getContentPanel().getWidth(), getContentPanel().getHeight());
	}
}
