/*
 * Forwards every Graphics2D call, with its arguments unchanged, to the wrapped proxy graphics, so
 * a subclass can override only the calls that need different handling and inherit the rest. The
 * static create helper copies a graphics and asks MacProxyPrintable.isMac14Printing whether the
 * copy is printer output; only then is it wrapped in a MacPrintGraphics2D, otherwise the plain
 * copy is returned. The wrapper and its proxy share one state: a transform, clip, paint or font
 * set through either one is seen by the other. The usingMac flag is computed once, when the class
 * is loaded, from the os.name system property.
 */
package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A Graphics2D that passes every call to another Graphics2D (the <code>proxy</code>).
 * Subclasses change the calls that need a workaround on the Mac.
 */
public class MacGraphics2D extends Graphics2D {
	/**
	 * The name is lower-cased before the substring search, so "Mac OS X" becomes "mac os x" and
	 * gives true, while "Linux" gives false.
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/** The graphics all calls go to. */
	public final Graphics2D proxy;

	/** If true, the workarounds report what they do to the console. */
	public boolean debugging = false;

	/**
	 * The proxy is kept as given, not copied, so drawing through this wrapper changes the caller's
	 * graphics directly.
	 */
	public MacGraphics2D(Graphics2D proxy) {
		this.proxy = proxy;
	}

	/**
	 * Returns a copy of <code>g</code> to paint with (the caller disposes it), wrapped, when printing
	 * on a Mac with Java 1.4, in a <code>MacPrintGraphics2D</code> that works around its printing problems.
	 */
	public static Graphics2D create(Graphics2D g) {
		// Everything below works on this copy, so the transform and clip of the caller's graphics
		// are left as they were, and disposing the result does not dispose g.
		g = (Graphics2D) g.create();
		// A graphics that is already a MacPrintGraphics2D is not wrapped a second time, so the
		// workarounds never stack; any graphics for which isMac14Printing is false comes back as
		// the plain copy.
		if (g instanceof MacPrintGraphics2D || !MacProxyPrintable.isMac14Printing(g)) return g;
		// Only reached for printer output on the affected setup that is not wrapped yet; the new
		// wrapper draws through the copy made above.
		return new MacPrintGraphics2D(g, new MacProxyPrintable(null));
	}

	/** The same as <code>create(g)</code>. */
	public static Graphics2D filter(Graphics2D g) {
		// Delegates entirely to create, so the two can never behave differently.
		return create(g);
	}

	/** Returns a copy of the proxy; subclasses wrap it again. */
	public Graphics create() {
		// The copy has the proxy's own type, not this class, so drawing through it bypasses any
		// override here unless a subclass wraps it again.
		return proxy.create();
	}

	public Graphics create(int x, int y, int width, int height) {
		// As with create(), the translated and clipped copy comes back unwrapped.
		return proxy.create(x, y, width, height);
	}

	public String toString() {
		// Prints the proxy's description, so debug output shows the underlying graphics rather
		// than this wrapper.
		return proxy.toString();
	}

	public void scale(double sx, double sy) {
		proxy.scale(sx, sy);
	}

	public void fill(java.awt.Shape s) {
		proxy.fill(s);
	}

	public void transform(java.awt.geom.AffineTransform tx) {
		proxy.transform(tx);
	}

	public void rotate(double theta, double x, double y) {
		proxy.rotate(theta, x, y);
	}

	public void rotate(double theta) {
		proxy.rotate(theta);
	}

	public boolean hit(java.awt.Rectangle rect, java.awt.Shape s, boolean onStroke) {
		return proxy.hit(rect, s, onStroke);
	}

	public java.awt.Paint getPaint() {
		return proxy.getPaint();
	}

	public void setPaint(java.awt.Paint paint) {
		proxy.setPaint(paint);
	}

	public void draw(java.awt.Shape s) {
		proxy.draw(s);
	}

	public boolean drawImage(java.awt.Image img, java.awt.geom.AffineTransform xform, java.awt.image.ImageObserver obs) {
		// As in Graphics, false means the image was not completely drawn yet; the observer is told
		// when more of it is ready.
		return proxy.drawImage(img, xform, obs);
	}

	public void drawImage(java.awt.image.BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y) {
		proxy.drawImage(img, op, x, y);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage img, java.awt.geom.AffineTransform xform) {
		proxy.drawRenderedImage(img, xform);
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, java.awt.geom.AffineTransform xform) {
		proxy.drawRenderableImage(img, xform);
	}

	public void drawString(String str, float x, float y) {
		proxy.drawString(str, x, y);
	}

	public void drawString(String str, int x, int y) {
		proxy.drawString(str, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator str, float x, float y) {
		proxy.drawString(str, x, y);
	}

	public void drawString(java.text.AttributedCharacterIterator str, int x, int y) {
		proxy.drawString(str, x, y);
	}

	public void drawGlyphVector(java.awt.font.GlyphVector g, float x, float y) {
		proxy.drawGlyphVector(g, x, y);
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration() {
		return proxy.getDeviceConfiguration();
	}

	public void setComposite(java.awt.Composite comp) {
		proxy.setComposite(comp);
	}

	public void setStroke(java.awt.Stroke s) {
		proxy.setStroke(s);
	}

	public void setRenderingHint(java.awt.RenderingHints.Key hintKey, Object hintValue) {
		proxy.setRenderingHint(hintKey, hintValue);
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key hintKey) {
		return proxy.getRenderingHint(hintKey);
	}

	public void setRenderingHints(java.util.Map hints) {
		proxy.setRenderingHints(hints);
	}

	public void addRenderingHints(java.util.Map hints) {
		proxy.addRenderingHints(hints);
	}

	public java.awt.RenderingHints getRenderingHints() {
		return proxy.getRenderingHints();
	}

	public void translate(double tx, double ty) {
		proxy.translate(tx, ty);
	}

	public void translate(int tx, int ty) {
		proxy.translate(tx, ty);
	}

	public void shear(double shx, double shy) {
		proxy.shear(shx, shy);
	}

	public void setTransform(java.awt.geom.AffineTransform tx) {
		// This replaces the proxy's whole transform, including any scaling the device applied to
		// start with, so it is suited to restoring a value taken from getTransform rather than to
		// setting a new one.
		proxy.setTransform(tx);
	}

	public java.awt.geom.AffineTransform getTransform() {
		return proxy.getTransform();
	}

	public java.awt.Composite getComposite() {
		return proxy.getComposite();
	}

	public void setBackground(java.awt.Color color) {
		proxy.setBackground(color);
	}

	public java.awt.Color getBackground() {
		return proxy.getBackground();
	}

	public java.awt.Stroke getStroke() {
		return proxy.getStroke();
	}

	public void clip(java.awt.Shape s) {
		// Intersects the shape with the current clip, so the clip can only shrink; setClip is the
		// call that replaces it.
		proxy.clip(s);
	}

	public java.awt.font.FontRenderContext getFontRenderContext() {
		return proxy.getFontRenderContext();
	}

	public void setColor(java.awt.Color c) {
		proxy.setColor(c);
	}

	public void dispose() {
		// Disposes the proxy itself; after this neither the wrapper nor the proxy can be drawn
		// with.
		proxy.dispose();
	}

	public java.awt.Color getColor() {
		return proxy.getColor();
	}

	public void fillRect(int x, int y, int width, int height) {
		proxy.fillRect(x, y, width, height);
	}

	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.image.ImageObserver observer) {
		return proxy.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	public boolean drawImage(java.awt.Image img, int op, int x, java.awt.image.ImageObserver y) {
		return proxy.drawImage(img, op, x, y);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return proxy.drawImage(img, x, y, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.image.ImageObserver observer) {
		return proxy.drawImage(img, x, y, width, height, observer);
	}

	public boolean drawImage(java.awt.Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return proxy.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	public boolean drawImage(java.awt.Image img, int x, int y, int width, int height, java.awt.Color bgcolor, java.awt.image.ImageObserver observer) {
		return proxy.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	public void clipRect(int x, int y, int width, int height) {
		proxy.clipRect(x, y, width, height);
	}

	public java.awt.Font getFont() {
		return proxy.getFont();
	}

	public java.awt.FontMetrics getFontMetrics(java.awt.Font f) {
		return proxy.getFontMetrics(f);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		proxy.drawLine(x1, y1, x2, y2);
	}

	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		proxy.drawPolygon(xPoints, yPoints, nPoints);
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		proxy.fillPolygon(xPoints, yPoints, nPoints);
	}

	public java.awt.Rectangle getClipBounds() {
		return proxy.getClipBounds();
	}

	public void setPaintMode() {
		proxy.setPaintMode();
	}

	public void setXORMode(java.awt.Color c1) {
		// Puts the shared proxy into XOR mode; it stays there for every later call until
		// setPaintMode is called.
		proxy.setXORMode(c1);
	}

	public void setFont(java.awt.Font font) {
		proxy.setFont(font);
	}

	public void setClip(int x, int y, int width, int height) {
		proxy.setClip(x, y, width, height);
	}

	public void setClip(java.awt.Shape clip) {
		// Replaces the clip outright, unlike clip and clipRect, which intersect with it.
		proxy.setClip(clip);
	}

	public java.awt.Shape getClip() {
		return proxy.getClip();
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		proxy.copyArea(x, y, width, height, dx, dy);
	}

	public void clearRect(int x, int y, int width, int height) {
		// Fills with the background colour from setBackground, not with the current paint or
		// colour.
		proxy.clearRect(x, y, width, height);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		proxy.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		proxy.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void drawOval(int x, int y, int width, int height) {
		proxy.drawOval(x, y, width, height);
	}

	public void fillOval(int x, int y, int width, int height) {
		proxy.fillOval(x, y, width, height);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		proxy.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		proxy.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// Unlike drawPolygon, this leaves the outline open: the last point is not joined back to
		// the first.
		proxy.drawPolyline(xPoints, yPoints, nPoints);
	}

}
