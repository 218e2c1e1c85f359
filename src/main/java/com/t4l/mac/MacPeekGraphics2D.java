/*
 * Records where drawing would land instead of painting it. Each call that draws a shape, image or
 * copied area maps it through the current transform, clips it, and merges its bounds into the
 * rectangle at the end of the layers list. Text calls record nothing; they push a placeholder so
 * later shapes start a new rectangle. Copies from create() share that list, so all of them build
 * one record.
 */
package com.t4l.mac;

import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.batik.ext.awt.g2d.AbstractGraphics2D;
import org.apache.batik.ext.awt.g2d.GraphicContext;

/**
 * A Graphics2D implementation that paints nothing but records the
 * regions touched by the rendering calls made on it, as a list of
 * rectangle bounds in the layers list.
 */
public class MacPeekGraphics2D extends AbstractGraphics2D { 
	/**
	 * Holds Rectangle bounds and placeholder markers; the last element is the open layer, and a
	 * placeholder there means nothing has been merged into it yet.
	 */
	Vector layers = new Vector();
	Vector images = new Vector();
	/**
	 * A copy takes this value when created but does not see later changes, so disposing one
	 * graphics leaves the others recording.
	 */
	boolean disposed = false;
	// Marker object placed in the layers list as a boundary between layers.
	private static Object placeholder = new Object();
	
	protected MacPeekGraphics2D() {
		super(false);
		
		gc = new GraphicContext();
		
		// Starts the list with a placeholder so it is never empty; addShape, wrapLayer and
		// addImage all read the last element without a size check.
		layers.add(placeholder);    
		
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);

	}
	
	private MacPeekGraphics2D(MacPeekGraphics2D m) {
		super(m);
		
		// The copy shares the same Vector, which is why addShape locks on it.
		layers = m.layers;
		disposed = m.disposed;
		
		setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
	} 
	
	/**
	 * True clips the exact shape against the clip and then pads it; false pads the shape's
	 * bounding box and then clips it.
	 */
	boolean useProperAreas = true;
    
 	private void addShape(Shape shape, float uncertainty) {
		
		synchronized(layers) {
			AffineTransform i = getTransform();
			
			shape = i.createTransformedShape(shape);
			Rectangle area;
			if (useProperAreas) {
				Area a = new Area(shape);
				// The clip is mapped through the same transform as the shape, so both are compared
				// in device space.
				a.intersect(new Area(i.createTransformedShape(getClip())));
				area = a.getBounds();
				
				// Pads the rectangle on each side by half the uncertainty plus one pixel,
				// truncated; an uncertainty of 3 gives a padding of 2.
				if(uncertainty != 0) area.grow((int)(uncertainty/2+1), (int)(uncertainty/2+1));
			}else{
				
				Rectangle bounds = shape.getBounds();
				
				// Padding here comes before clipping, so unlike the other branch the result never
				// extends past the clip bounds.
				if(uncertainty != 0) bounds.grow((int)(uncertainty/2+1), (int)(uncertainty/2+1));
				
				Rectangle clipping = i.createTransformedShape(getClip()).getBounds();
				
				area = bounds.intersection(clipping);
			}

			// Shapes that are empty or fall wholly outside the clip are dropped.
			if ((area.width > 0) && (area.height > 0)) {
				Object obj = layers.get(layers.size() - 1);
				// An open layer's placeholder is replaced by the first rectangle; after that each
				// new area is unioned into it, so every layer stays one bounding box.
				if (obj == placeholder)
				{
					layers.remove(layers.size() - 1);
					layers.add(area);
				}
				else if(obj instanceof Rectangle) {
					Rectangle top = (Rectangle)obj;
					top.add(area);
				}
			}
		}
	}
	
	/**
	 * Closes the current layer; back-to-back calls push only one placeholder.
	 */
	private void wrapLayer() {
		Object obj = layers.get(layers.size() - 1);
		if (obj == placeholder)
		{
			return;
		}
		layers.add(placeholder);
	}
	
	public void setTransform(AffineTransform t) {
		// Singular transforms are rejected; in the methods below the change is applied before the
		// check, so on failure the graphics already holds it.
		if(t.getDeterminant() == 0d) throw new IllegalArgumentException("Transform must be invertible: " + t);
		super.setTransform(t);
	}
	public void transform(AffineTransform t) {
		super.transform(t);
		if(super.getTransform().getDeterminant() == 0d) throw new IllegalArgumentException("Transform must be invertible: " + super.getTransform());
	}
	public void scale(double sx, double sy) {
		super.scale(sx, sy);
		if(super.getTransform().getDeterminant() == 0d) throw new IllegalArgumentException("Transform must be invertible: " + super.getTransform());
	}
	
	public void shear(double shx, double shy) {
		super.shear(shx, shy);
		if(super.getTransform().getDeterminant() == 0d) throw new IllegalArgumentException("Transform must be invertible: " + super.getTransform());
	}
	private void addShape(Shape shape) {
		addShape(shape, 0f);
		
	}
	
	/**
	 * Only extends a layer that already has a rectangle; images and color-filled rectangles never
	 * start one.
	 */
	private void addImage(Rectangle2D r) {
		Object obj = layers.get(layers.size() - 1);
		if (obj == placeholder)
		{
			return;
		}
		
		addShape(r, 0f);
		
	}
	
	public void draw(Shape s) {
		if(disposed) return;
		Stroke stroke = getStroke();
		if (stroke instanceof BasicStroke) {
			BasicStroke b = (BasicStroke)stroke;
			// Passes the line width as uncertainty, so the padding covers the stroke
			// extending past the outline.
			addShape(s, b.getLineWidth());
			
		} else {
			// Other strokes are turned into their outline shape and recorded as a fill.
			fill(stroke.createStrokedShape(s));
		}
	}
	
	public void drawRenderableImage(RenderableImage i, AffineTransform t) {
		if(disposed) return;
		// The image transform is concatenated only while its bounds are recorded, then the
		// previous transform is restored.
		AffineTransform oldTransform = getTransform();
		transform(t);
		addImage(new Rectangle2D.Float(i.getMinX(),i.getMinY(),i.getWidth(),i.getHeight()));
		setTransform(oldTransform);
	}
	
	public void drawRenderedImage(RenderedImage i, AffineTransform t) {
		if(disposed) return;
		
		AffineTransform oldTransform = getTransform();
		transform(t);
		addImage(new Rectangle(i.getMinX(),i.getMinY(),i.getWidth(),i.getHeight()));
		setTransform(oldTransform);
		
	}
	
	public void releaseImages() {
		while(images.size() > 0) {
			BufferedImage bi = (BufferedImage)images.remove(0);
			bi.flush();
		}
	}
	
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		if(disposed) return;
		// Text records no area.
		wrapLayer();
	}
	
	public void drawString(AttributedCharacterIterator aci, float x, float y) {
		if(disposed) return;
		wrapLayer();
	}
	
	public void drawString(String str, float x, float y) {
		if(disposed) return;
		wrapLayer();
	}
	
	public void fill(Shape s) {
		if(disposed) return;
		if(s instanceof Rectangle2D) {
			// The Color class is looked up once and cached in colorClass; the match is exact, so
			// subclasses of Color fall through to addShape.
			Class paintClass = getPaint().getClass(), c = colorClass;
			if(c == null) {
				try {
					c = colorClass = Class.forName("java.awt.Color");
				} catch(ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}
			if(paintClass.equals(c)) {
				Rectangle2D r = (Rectangle2D)s;
				// Zero width or height would make the scale below singular and throw, so such
				// rectangles are skipped.
				if(r.getWidth() == 0 || r.getHeight() == 0) return;
				
				AffineTransform oldT = getTransform();
				// Maps the unit square onto the rectangle: for (10, 20, 30, 40), translate(10, 20)
				// and scale(30, 40) make the unit rectangle cover x 10 to 40 and y 20 to 60.
				translate(r.getX(), r.getY());
				scale(r.getWidth(), r.getHeight());
				addImage(new Rectangle(0,0, 1, 1));
				setTransform(oldT);
				return;
			}
		}
		addShape(s);
		
	}
	
	public GraphicsConfiguration getDeviceConfiguration() {
		return null;
	}
	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		if(disposed) return;
		// Records only the destination of the copy, shifted by dx and dy.
		addShape(new Rectangle(x+dx, y+dy, w, h));
	    
	}
	
	public Graphics create() {
		return new MacPeekGraphics2D(this);
	}
	
	public void dispose() {
		disposed = true;
	}
	
	/**
	 * One tracker, created on first use, shared by all instances; the lock serializes its use.
	 */
	private static Object mediaTrackerLock = new Object();
	private static MediaTracker mediaTracker;
	
	public void setXORMode(Color xorColor) {
		// No-op
	}
	
	/**
	 * A 1x1 image's graphics, used only to answer font metric queries.
	 */
	private static Graphics2D fmg;
	
	static {
		BufferedImage bi = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		fmg = bi.createGraphics();
	}
	
	public boolean drawImage(Image i, int x, int y, ImageObserver obs) {
		if(disposed) return true;
		if(i instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage)i;
			
			addImage(new Rectangle(x, y, bi.getWidth(), bi.getHeight()));
		} else {
			// Other images are waited on until loaded so their width and height are known; an
			// interrupt skips recording, and the image is removed from the tracker either way.
			synchronized(mediaTrackerLock) {
				if(mediaTracker == null) {
					mediaTracker = new MediaTracker(new JPanel());
				}
				mediaTracker.addImage(i, 0);
				try {
					mediaTracker.waitForAll();
					addImage(new Rectangle(x, y, i.getWidth(null), i.getHeight(null)));
				} catch (InterruptedException e) {
				}
				mediaTracker.removeImage(i, 0);
				
			}
		}
		return true;
	}
	
	public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver obs) {
		if(disposed) return true;
		// The target width and height are used as given, whatever the image's own size.
		addImage(new Rectangle(x, y, w, h));
		return true;
	}
	
	public FontMetrics getFontMetrics(Font f) {
		return fmg.getFontMetrics(f);
	}
	
	static Class colorClass;

}
