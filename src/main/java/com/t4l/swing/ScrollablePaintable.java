/*
 * Previews a Paintable inside ScrollablePreview by reporting its width and height as the contents'
 * size and painting it in abstract coordinates. Each paint draws a checkerboard under the
 * paintable's bounds, then the paintable clipped to those bounds, then the ghost message. The
 * checkerboard texture is built on first use and cached in checkerFill, so later changes to
 * transparentCheckerSize do not alter it.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import com.t4l.awt.Paintable;

/**
 * A scrollable preview of a <code>Paintable</code>, over a checkerboard that shows
 * where it is transparent.
 */
public class ScrollablePaintable extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	protected Paintable paintable;
	/** The size of a square of the checkerboard, in pixels. */
	protected int transparentCheckerSize = 8;
	/**
	 * A two-by-two tile of checker squares, created lazily by paintCheckerboard and reused on
	 * every later paint.
	 */
	protected Paint checkerFill;

	public ScrollablePaintable(Paintable paintable) {
		this.paintable = paintable;
	}

	public Paintable getPaintable() {
		return paintable;
	}

	public void setPaintable(Paintable p) {
		paintable = p;
		repaint();
	}

	public int getContentsWidth() {
		// -1 means no contents, so ScrollablePreview's zoom-to-fit keeps the current magnification
		// and its center falls back to 0.
		return paintable == null ? -1 : paintable.getWidth();
	}

	public int getContentsHeight() {
		return paintable == null ? -1 : paintable.getHeight();
	}

	/** Whether a checkerboard goes behind the contents. */
	protected boolean drawCheckerboard() {
		return true;
	}

	/** Paints the checkerboard behind contents of the given size. */
	protected void paintCheckerboard(Graphics2D g, AffineTransform screenTransform, int width, int height) {
		if (checkerFill == null) {
			// With a size of 8 this is a 16x16 tile: light gray, with white squares at top-left
			// and bottom-right, so tiling alternates the colors.
			BufferedImage bi = new BufferedImage(transparentCheckerSize * 2, transparentCheckerSize * 2, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = bi.createGraphics();
			g2.setColor(Color.lightGray);
			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g2.setColor(Color.white);
			g2.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
			g2.fillRect(transparentCheckerSize, transparentCheckerSize, transparentCheckerSize, transparentCheckerSize);
			g2.dispose();
			checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
		}
		AffineTransform t = g.getTransform();
		// The rectangle is mapped to pixels and filled under the screen transform, so checker
		// squares keep a fixed pixel size at any magnification.
		g.setTransform(screenTransform);
		g.setPaint(checkerFill);
		g.fill(transformToScreen(new Rectangle2D.Double(0, 0, width, height)));
		g.setTransform(t);
	}

	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) throws NoninvertibleTransformException {
		if (paintable == null) {
			paintEmptyContents(g, getContentPanel().getWidth(), getContentPanel().getHeight());
			return;
		}
		if (drawCheckerboard())
			paintCheckerboard(g, screenTransform, paintable.getWidth(), paintable.getHeight());
		Graphics2D g2 = (Graphics2D) g.create();
		// Stops the paintable from drawing beyond its own width and height.
		g2.clipRect(0, 0, paintable.getWidth(), paintable.getHeight());
		paintable.paint(g2, true);
		g2.dispose();
		paintGhostMessage(g, getContentPanel().getWidth(), getContentPanel().getHeight());
	}
}
