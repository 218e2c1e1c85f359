package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * A Graphics2D that passes every call to another Graphics2D (the <code>proxy</code>).
 * Subclasses change the calls that need a workaround on the Mac.
 */
public class MacGraphics2D extends Graphics2D {
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/** The graphics all calls go to. */
	public final Graphics2D proxy;

	/** If true, the workarounds report what they do to the console. */
	public boolean debugging = false;

	public MacGraphics2D(Graphics2D proxy) {
		this.proxy = proxy;
	}

	/**
	 * Returns the graphics to paint with: <code>g</code> itself, or, when printing on a Mac
	 * with Java 1.4, a <code>MacPrintGraphics2D</code> that works around its printing problems.
	 */
	public static Graphics2D create(Graphics2D g) {
		if (g instanceof MacPrintGraphics2D || !MacProxyPrintable.isMac14Printing(g)) return g;
		return new MacPrintGraphics2D(g, new MacProxyPrintable(null));
	}

	/** The same as <code>create(g)</code>. */
	public static Graphics2D filter(Graphics2D g) {
		return create(g);
	}

	/** Returns a copy of the proxy; subclasses wrap it again. */
	public Graphics create() {
		return proxy.create();
	}

	public Graphics create(int x, int y, int width, int height) {
		return proxy.create(x, y, width, height);
	}

	public String toString() {
		return proxy.toString();
	}

	public void scale(double a0, double a1) {
		proxy.scale(a0, a1);
	}

	public void fill(java.awt.Shape a0) {
		proxy.fill(a0);
	}

	public void transform(java.awt.geom.AffineTransform a0) {
		proxy.transform(a0);
	}

	public void rotate(double a0, double a1, double a2) {
		proxy.rotate(a0, a1, a2);
	}

	public void rotate(double a0) {
		proxy.rotate(a0);
	}

	public boolean hit(java.awt.Rectangle a0, java.awt.Shape a1, boolean a2) {
		return proxy.hit(a0, a1, a2);
	}

	public java.awt.Paint getPaint() {
		return proxy.getPaint();
	}

	public void setPaint(java.awt.Paint a0) {
		proxy.setPaint(a0);
	}

	public void draw(java.awt.Shape a0) {
		proxy.draw(a0);
	}

	public boolean drawImage(java.awt.Image a0, java.awt.geom.AffineTransform a1, java.awt.image.ImageObserver a2) {
		return proxy.drawImage(a0, a1, a2);
	}

	public void drawImage(java.awt.image.BufferedImage a0, java.awt.image.BufferedImageOp a1, int a2, int a3) {
		proxy.drawImage(a0, a1, a2, a3);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage a0, java.awt.geom.AffineTransform a1) {
		proxy.drawRenderedImage(a0, a1);
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage a0, java.awt.geom.AffineTransform a1) {
		proxy.drawRenderableImage(a0, a1);
	}

	public void drawString(String a0, float a1, float a2) {
		proxy.drawString(a0, a1, a2);
	}

	public void drawString(String a0, int a1, int a2) {
		proxy.drawString(a0, a1, a2);
	}

	public void drawString(java.text.AttributedCharacterIterator a0, float a1, float a2) {
		proxy.drawString(a0, a1, a2);
	}

	public void drawString(java.text.AttributedCharacterIterator a0, int a1, int a2) {
		proxy.drawString(a0, a1, a2);
	}

	public void drawGlyphVector(java.awt.font.GlyphVector a0, float a1, float a2) {
		proxy.drawGlyphVector(a0, a1, a2);
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration() {
		return proxy.getDeviceConfiguration();
	}

	public void setComposite(java.awt.Composite a0) {
		proxy.setComposite(a0);
	}

	public void setStroke(java.awt.Stroke a0) {
		proxy.setStroke(a0);
	}

	public void setRenderingHint(java.awt.RenderingHints.Key a0, Object a1) {
		proxy.setRenderingHint(a0, a1);
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key a0) {
		return proxy.getRenderingHint(a0);
	}

	public void setRenderingHints(java.util.Map a0) {
		proxy.setRenderingHints(a0);
	}

	public void addRenderingHints(java.util.Map a0) {
		proxy.addRenderingHints(a0);
	}

	public java.awt.RenderingHints getRenderingHints() {
		return proxy.getRenderingHints();
	}

	public void translate(double a0, double a1) {
		proxy.translate(a0, a1);
	}

	public void translate(int a0, int a1) {
		proxy.translate(a0, a1);
	}

	public void shear(double a0, double a1) {
		proxy.shear(a0, a1);
	}

	public void setTransform(java.awt.geom.AffineTransform a0) {
		proxy.setTransform(a0);
	}

	public java.awt.geom.AffineTransform getTransform() {
		return proxy.getTransform();
	}

	public java.awt.Composite getComposite() {
		return proxy.getComposite();
	}

	public void setBackground(java.awt.Color a0) {
		proxy.setBackground(a0);
	}

	public java.awt.Color getBackground() {
		return proxy.getBackground();
	}

	public java.awt.Stroke getStroke() {
		return proxy.getStroke();
	}

	public void clip(java.awt.Shape a0) {
		proxy.clip(a0);
	}

	public java.awt.font.FontRenderContext getFontRenderContext() {
		return proxy.getFontRenderContext();
	}

	public void setColor(java.awt.Color a0) {
		proxy.setColor(a0);
	}

	public void dispose() {
		proxy.dispose();
	}

	public java.awt.Color getColor() {
		return proxy.getColor();
	}

	public void fillRect(int a0, int a1, int a2, int a3) {
		proxy.fillRect(a0, a1, a2, a3);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.image.ImageObserver a9) {
		return proxy.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, java.awt.image.ImageObserver a3) {
		return proxy.drawImage(a0, a1, a2, a3);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, java.awt.Color a3, java.awt.image.ImageObserver a4) {
		return proxy.drawImage(a0, a1, a2, a3, a4);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, java.awt.image.ImageObserver a5) {
		return proxy.drawImage(a0, a1, a2, a3, a4, a5);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, java.awt.Color a9, java.awt.image.ImageObserver a10) {
		return proxy.drawImage(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10);
	}

	public boolean drawImage(java.awt.Image a0, int a1, int a2, int a3, int a4, java.awt.Color a5, java.awt.image.ImageObserver a6) {
		return proxy.drawImage(a0, a1, a2, a3, a4, a5, a6);
	}

	public void clipRect(int a0, int a1, int a2, int a3) {
		proxy.clipRect(a0, a1, a2, a3);
	}

	public java.awt.Font getFont() {
		return proxy.getFont();
	}

	public java.awt.FontMetrics getFontMetrics(java.awt.Font a0) {
		return proxy.getFontMetrics(a0);
	}

	public void drawLine(int a0, int a1, int a2, int a3) {
		proxy.drawLine(a0, a1, a2, a3);
	}

	public void drawPolygon(int[] a0, int[] a1, int a2) {
		proxy.drawPolygon(a0, a1, a2);
	}

	public void fillPolygon(int[] a0, int[] a1, int a2) {
		proxy.fillPolygon(a0, a1, a2);
	}

	public java.awt.Rectangle getClipBounds() {
		return proxy.getClipBounds();
	}

	public void setPaintMode() {
		proxy.setPaintMode();
	}

	public void setXORMode(java.awt.Color a0) {
		proxy.setXORMode(a0);
	}

	public void setFont(java.awt.Font a0) {
		proxy.setFont(a0);
	}

	public void setClip(int a0, int a1, int a2, int a3) {
		proxy.setClip(a0, a1, a2, a3);
	}

	public void setClip(java.awt.Shape a0) {
		proxy.setClip(a0);
	}

	public java.awt.Shape getClip() {
		return proxy.getClip();
	}

	public void copyArea(int a0, int a1, int a2, int a3, int a4, int a5) {
		proxy.copyArea(a0, a1, a2, a3, a4, a5);
	}

	public void clearRect(int a0, int a1, int a2, int a3) {
		proxy.clearRect(a0, a1, a2, a3);
	}

	public void drawRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		proxy.drawRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void fillRoundRect(int a0, int a1, int a2, int a3, int a4, int a5) {
		proxy.fillRoundRect(a0, a1, a2, a3, a4, a5);
	}

	public void drawOval(int a0, int a1, int a2, int a3) {
		proxy.drawOval(a0, a1, a2, a3);
	}

	public void fillOval(int a0, int a1, int a2, int a3) {
		proxy.fillOval(a0, a1, a2, a3);
	}

	public void drawArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		proxy.drawArc(a0, a1, a2, a3, a4, a5);
	}

	public void fillArc(int a0, int a1, int a2, int a3, int a4, int a5) {
		proxy.fillArc(a0, a1, a2, a3, a4, a5);
	}

	public void drawPolyline(int[] a0, int[] a1, int a2) {
		proxy.drawPolyline(a0, a1, a2);
	}

}
