/*
 * Rasterizes drawing for a Graphics2D delegate: text always goes straight to the delegate, while
 * shapes, area copies and most fills are drawn into a Layer built from a rectangle and an image
 * kept in the MacPeekGraphics2D object. prepLayer opens layers lazily, in order, through a shared
 * counter. A text call or finish commits the open layer to the delegate, clipped to the
 * device-space clip captured at construction. Copies from create share the open layer and the
 * counter. Each state change is applied to both the inherited graphic context and the delegate so
 * they stay in step.
 */
package com.t4l.mac;

import com.t4l.awt.AffineTransformUtils;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Hashtable;
import java.util.Map;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

public class MacRasterizeGraphics2D extends AbstractGraphics2D {
	MacPeekGraphics2D peek;
	/**
	 * Held in one-element arrays so that every copy made by create sees and replaces the same open
	 * layer and layer index.
	 */
	Layer[] layer = new Layer[1];
	int[] layerCtr = new int[1];
	boolean disposed = false;
	Graphics2D delegate;
	final Shape originalClipping;

	protected MacRasterizeGraphics2D(Graphics2D delegate,
			MacPeekGraphics2D peek) {
		super(false);
		gc = new GraphicContext();
		this.delegate = delegate;
		this.peek = peek;
		setPaint(delegate.getPaint());
		setTransform(delegate.getTransform());
		setComposite(delegate.getComposite());
		setClip(delegate.getClip());
		// Captured once, in device space, and passed to every Layer.commit, so commits are clipped
		// to the clip the delegate had at construction even after later clip or transform calls.
		originalClipping = transform(delegate.getTransform(), delegate.getClip());
	}

	public static Shape transform(AffineTransform t, Shape shape) {
		if(shape instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) shape;
			double[] d = new double[6];
			t.getMatrix(d);
			if(Math.abs(d[1]) < 0.0001 && Math.abs(d[2]) < 0.0001) {
				// With no shear terms (d[1] and d[2] near zero), transforming three corners is
				// enough: p2 gives the transformed x extent and p3 the y extent. For example,
				// rectangle (0,0,10,5) under a scale of -1 in x maps to p1=(0,0), p2=(-10,0),
				// p3=(0,5), giving frame x=-10, y=0, w=10, h=5.
				Point2D p1 = new Point2D.Double(r.getX(),r.getY());
				Point2D p2 = new Point2D.Double(r.getX()+r.getWidth(),r.getY());
				Point2D p3 = new Point2D.Double(r.getX(),r.getY()+r.getHeight());
				t.transform(p1, p1);
				t.transform(p2, p2);
				t.transform(p3, p3);
				// Width or height would come out negative when a scale factor is negative, for example
				// a scale of -1 in x, so the frame is set from the diagonal, which orders the corners.
				Rectangle2D.Double result = new Rectangle2D.Double();
				result.setFrameFromDiagonal(p1.getX(),p1.getY(),p2.getX(),p3.getY());
				return result;
			}
		}
		// Shapes other than rectangles, and any rectangle under rotation or shear, fall back to a
		// general transformed shape.
		return t.createTransformedShape(shape);
	}
	
	private MacRasterizeGraphics2D(MacRasterizeGraphics2D original) {
		super(original);
		// The delegate is copied so the copy's transform and clip changes do not reach the
		// parent's delegate, while the layer arrays below are shared by reference.
		delegate = (Graphics2D) original.delegate.create();
		peek = original.peek;
		layer = original.layer;
		layerCtr = original.layerCtr;
		originalClipping = original.originalClipping;
	}

	private void prepLayer() {
		if (layer[0] != null)
			return;
		// The index in layerCtr picks both the layer bounds and, when one exists at that index, an
		// image already in peek.images, which is reused. Otherwise a new Layer is made and its
		// image appended, so the image list grows in the same order as the layers are opened.
		Rectangle r = (Rectangle) peek.layers.get(layerCtr[0]);
		if (peek.images.size() > layerCtr[0])
			layer[0] = new Layer(r, (BufferedImage) peek.images
					.get(layerCtr[0]));
		else {
			layer[0] = new Layer(r);
			peek.images.add(layer[0].bi);
		}
		layerCtr[0]++;
	}

	public void draw(Shape shape) {
		if (disposed == true)
			return;
		prepLayer();
		layer[0].draw(this, shape);
	}

	public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
		if (disposed == true)
			return;
		// Images drawn while no layer is open go straight to the delegate instead of opening one.
		if (layer[0] == null) {
			delegate.drawRenderableImage(image, transform);
		} else {
			layer[0].drawRenderableImage(this, image, transform);
		}
	}

	public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
		if (disposed == true)
			return;
		if (layer[0] == null) {
			delegate.drawRenderedImage(image, transform);
		} else {
			layer[0].drawRenderedImage(this, image, transform);
		}
	}

	/**
	 * Commits any open layer to the delegate. In the shown code a commit only happens here or
	 * before text is drawn, so content drawn into a layer after the last text call reaches the
	 * delegate only through this method.
	 */
	public void finish() {
		wrapLayer();
	}

	private void wrapLayer() {
		if (layer[0] != null) {
			layer[0].commit(delegate,originalClipping);
		}
		layer[0] = null;
	}

	public void drawGlyphVector(GlyphVector glyphVector, float x, float y) {
		if (disposed == true)
			return;
		// Committing first keeps the painting order: earlier layered shapes land on the delegate
		// under the text, and the next shape opens a new layer at the next index.
		wrapLayer();
		delegate.drawGlyphVector(glyphVector, x, y);
	}

	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (disposed == true)
			return;
		wrapLayer();
		delegate.drawString(iterator, x, y);
	}

	public void drawString(String s, float x, float y) {
		if (disposed == true)
			return;
		wrapLayer();
		delegate.drawString(s, x, y);
	}

	/**
	 * Shared by all instances: one 1x1 image per distinct Color, created on first use and never
	 * removed.
	 */
	static Hashtable colors = new Hashtable();
	static Class colorClass;

	public void fill(Shape shape) {
		if (disposed == true)
			return;

		if (shape instanceof Rectangle2D) {
			Class paintClass = getPaint().getClass();
			Class c1 = colorClass;
			if (c1 == null) {
				try {
					c1 = Class.forName("java.awt.Color");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				colorClass = c1;
			}
			// Exact class equality, so Color subclasses take the layer path below.
			if (paintClass.equals(c1)) {
				Color color = (Color) getPaint();
				Rectangle2D rect = (Rectangle2D) shape;

				BufferedImage bi = (BufferedImage) colors.get(color);
				if (bi == null) {
					bi = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = bi.createGraphics();
					g.setColor(color);
					g.fillRect(0, 0, 1, 1);
					g.dispose();
					colors.put(color, bi);
				}

				// The 1x1 image is drawn through a transform built from the unit rectangle and the
				// target rectangle. Through drawRenderedImage, it reaches the delegate directly
				// when no layer is open.
				AffineTransform transform = AffineTransformUtils
						.createTransform(new Rectangle(0, 0, 1, 1), rect);

				drawRenderedImage(bi, transform);
				return;
			}
		}
		prepLayer();
		layer[0].fill(this, shape);
	}

	public GraphicsConfiguration getDeviceConfiguration() {
		return delegate.getDeviceConfiguration();
	}

	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if (disposed == true)
			return;
		prepLayer();
		layer[0].copyArea(this, x, y, w, h, dx, dy);
	}

	public Graphics create() {
		return new MacRasterizeGraphics2D(this);
	}

	/**
	 * Only marks this instance. The delegate is neither disposed nor committed, and other copies
	 * keep drawing.
	 */
	public void dispose() {
		disposed = true;
	}

	public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
		// A disposed instance reports the image as fully drawn without drawing it.
		if (disposed == true)
			return true;
		if (layer[0] == null)
			return delegate.drawImage(image, x, y, observer);
		else
			return layer[0].drawImage(this, image, x, y, observer);
	}

	public boolean drawImage(Image image, int x, int y, int w, int h,
			ImageObserver observer) {
		if (disposed == true)
			return true;
		if (layer[0] == null)
			return delegate.drawImage(image, x, y, w, h, observer);
		else
			return layer[0].drawImage(this, image, x, y, w, h, observer);
	}

	public FontMetrics getFontMetrics(Font f) {
		return delegate.getFontMetrics(f);
	}

	public void setXORMode(Color c) {
		throw new RuntimeException("XORMode is not supported.");
	}

	public void clearRect(int x, int y, int width, int height) {
		// State calls like this one go to both the inherited context, which layer drawing reads
		// through this object, and the delegate, which direct drawing uses.
		super.clearRect(x, y, width, height);
		delegate.clearRect(x, y, width, height);
	}

	public void clip(Shape s) {
		super.clip(s);
		delegate.clip(s);
	}

	public void clipRect(int x, int y, int width, int height) {
		super.clipRect(x, y, width, height);
		delegate.clipRect(x, y, width, height);
	}

	public void rotate(double theta, double x, double y) {
		super.rotate(theta, x, y);
		delegate.rotate(theta, x, y);
	}

	public void rotate(double theta) {
		super.rotate(theta);
		delegate.rotate(theta);
	}

	public void scale(double sx, double sy) {
		super.scale(sx, sy);
		delegate.scale(sx, sy);
	}

	public void setBackground(Color color) {
		super.setBackground(color);
		delegate.setBackground(color);
	}

	public void setClip(int x, int y, int width, int height) {
		super.setClip(x, y, width, height);
		delegate.setClip(x, y, width, height);
	}

	public void setClip(Shape clip) {
		super.setClip(clip);
		delegate.setClip(clip);
	}

	public void setColor(Color color) {
		super.setColor(color);
		delegate.setColor(color);
	}

	public void setComposite(Composite comp) {
		super.setComposite(comp);
		delegate.setComposite(comp);
	}

	public void setFont(Font font) {
		super.setFont(font);
		delegate.setFont(font);
	}

	public void setPaint(Paint paint) {
		super.setPaint(paint);
		delegate.setPaint(paint);
	}

	public void setPaintMode() {
		super.setPaintMode();
		delegate.setPaintMode();
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		super.setRenderingHint(hintKey, hintValue);
		delegate.setRenderingHint(hintKey, hintValue);
	}

	public void setRenderingHints(Map hints) {
		super.setRenderingHints(hints);
		delegate.setRenderingHints(hints);
	}

	public void setStroke(Stroke stroke) {
		super.setStroke(stroke);
		delegate.setStroke(stroke);
	}

	public void setTransform(AffineTransform Tx) {
		super.setTransform(Tx);
		delegate.setTransform(Tx);
	}

	public void shear(double shx, double shy) {
		super.shear(shx, shy);
		delegate.shear(shx, shy);
	}

	public void transform(AffineTransform Tx) {
		super.transform(Tx);
		delegate.transform(Tx);
	}

	public void translate(double tx, double ty) {
		super.translate(tx, ty);
		delegate.translate(tx, ty);
	}

	public void translate(int x, int y) {
		super.translate(x, y);
		delegate.translate(x, y);
	}

}
