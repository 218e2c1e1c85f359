package com.t4l.mac;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;

/**
 * An offscreen image that covers one rectangle of the page (in device space).  A
 * <code>MacRasterizeGraphics2D</code> draws into it with its own settings, and then
 * <code>commit</code>s the whole image to the printer graphics at once.
 */
class Layer {
	/** The area of the page this layer covers, in device space. */
	final Rectangle r;
	final BufferedImage bi;

	Layer(Rectangle r) {
		// BufferedImage rejects a zero size, so an empty rectangle still gets a 1x1 image.
		this(r, new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB));
	}

	/** Reuses an image of an earlier pass; it is cleared first. */
	Layer(Rectangle r, BufferedImage bi) {
		this.r = r;
		this.bi = bi;
		Graphics2D g = bi.createGraphics();
		// Clear makes every pixel fully transparent; a fill with the default composite would paint
		// over the old pixels, not remove them.
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
	}

	/** A graphics for the image with the transform, clip, paint etc. of <code>g</code>. */
	private Graphics2D createGraphics(Graphics2D g) {
		Graphics2D g2 = bi.createGraphics();
		// Applied before g's transform so device point (r.x, r.y) lands on pixel (0, 0): with r.x
		// = 100, device x = 150 is column 50.
		g2.translate(-r.x, -r.y);
		g2.transform(g.getTransform());
		g2.setRenderingHints(g.getRenderingHints());
		// Set after the transform, because getClip() is in g's user space and setClip() reads it
		// in g2's, which now match.
		g2.setClip(g.getClip());
		g2.setPaint(g.getPaint());
		g2.setStroke(g.getStroke());
		g2.setComposite(g.getComposite());
		g2.setFont(g.getFont());
		g2.setBackground(g.getBackground());
		return g2;
	}

	void draw(Graphics2D g, Shape shape) {
		Graphics2D g2 = createGraphics(g);
		g2.draw(shape);
		g2.dispose();
	}

	void fill(Graphics2D g, Shape shape) {
		Graphics2D g2 = createGraphics(g);
		g2.fill(shape);
		g2.dispose();
	}

	void drawRenderableImage(Graphics2D g, RenderableImage image, AffineTransform transform) {
		Graphics2D g2 = createGraphics(g);
		g2.drawRenderableImage(image, transform);
		g2.dispose();
	}

	void drawRenderedImage(Graphics2D g, RenderedImage image, AffineTransform transform) {
		Graphics2D g2 = createGraphics(g);
		g2.drawRenderedImage(image, transform);
		g2.dispose();
	}

	boolean drawImage(Graphics2D g, Image image, int x, int y, ImageObserver observer) {
		Graphics2D g2 = createGraphics(g);
		boolean b = g2.drawImage(image, x, y, observer);
		g2.dispose();
		return b;
	}

	boolean drawImage(Graphics2D g, Image image, int x, int y, int w, int h, ImageObserver observer) {
		Graphics2D g2 = createGraphics(g);
		boolean b = g2.drawImage(image, x, y, w, h, observer);
		g2.dispose();
		return b;
	}

	void copyArea(Graphics2D g, int x, int y, int w, int h, int dx, int dy) {
		Graphics2D g2 = createGraphics(g);
		g2.copyArea(x, y, w, h, dx, dy);
		g2.dispose();
	}

	/** Draws the image at its place on <code>g</code> (in device space), inside <code>clipping</code>. */
	void commit(Graphics2D g, Shape clipping) {
		AffineTransform t = g.getTransform();
		Shape oldClip = g.getClip();
		// The image holds device pixels, so it is drawn with the identity transform, and the
		// clipping is taken in device space too.
		g.setTransform(new AffineTransform());
		g.setClip(clipping);
		g.drawImage(bi, r.x, r.y, null);
		g.setTransform(t);
		g.setClip(oldClip);
	}
}
