/*
 * A Graphics2D, built on Batik's AbstractGraphics2D, on which every draw, fill, copy and image
 * call does nothing. Code can run its normal paint logic against it just to measure itself.
 * Transform, clip, font and other state live in the inherited graphic context, and create() passes
 * this instance to the copy constructor. Font metrics come from a fixed stub instead of real font
 * data.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * <pre>
 * A Graphics2D object that draws nothing.
 * Useful for objects that draw to Graphics2D objects but only need to calculate their own size.
 * </pre>
 */
public class NullGraphics2D extends AbstractGraphics2D {
	public NullGraphics2D(AbstractGraphics2D g) {
		super(g);
	}

	public NullGraphics2D() {
		super(false);
		// The inherited state methods work through gc, so this constructor supplies a fresh
		// GraphicContext; the copy constructor leaves that to super(g).
		gc = new GraphicContext();
	}

	public void draw(Shape s) {
	}

	public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
	}

	public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
	}

	public void drawString(String str, float x, float y) {
	}

	public void fill(Shape shape) {
	}

	/**
	 * Takes the first configuration of the first screen device in the local environment, so the
	 * result depends on the host's displays.
	 */
	public GraphicsConfiguration getDeviceConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		GraphicsDevice gd = gs[0];
		GraphicsConfiguration[] gc = gd.getConfigurations();

		return gc[0];
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
	}

	public Graphics create() {
		return new NullGraphics2D(this);
	}

	public void dispose() {
	}

	/**
	 * Returning false tells callers that the image was not fully drawn.
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return false;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return false;
	}

	public FontMetrics getFontMetrics(Font font) {
		return new DefaultFontMetrics(this, font);
	}

	public void setXORMode(Color c1) {
	}

	/**
	 * Gives fixed sizes: each char is 1 unit wide, so stringWidth("hello") gives 5 through
	 * charsWidth. Ascent and leading are both 2, and metrics not overridden here keep the
	 * FontMetrics defaults.
	 */
	static class DefaultFontMetrics extends FontMetrics {
		Font font;
		final NullGraphics2D graphics;

		public DefaultFontMetrics(NullGraphics2D d, Font font) {
			super(font);
			graphics = d;
			this.font = font;
		}

		public int charsWidth(char[] data, int offset, int length) {
			return length;
		}

		public int charWidth(char ch) {
			return 1;
		}

		public int getAscent() {
			return 2;
		}

		public int getLeading() {
			return 2;
		}

		public int getMaxAdvance() {
			return 20;
		}
	}
}
