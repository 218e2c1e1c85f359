/*
 * Records Graphics2D drawing calls as objects on a VisualCanvas instead of turning them into
 * pixels. Each shape, text or image call builds a VisualShape, VisualTextBox or VisualImage and
 * runs its paint or stroke through the registered filters. It then hands the member to add, which
 * applies the current transform, clip and SRC_OVER alpha, merges a stroke into a matching fill
 * just before it, and grows the canvas to fit. Transform, clip, paint, stroke, font and composite
 * are read when each member is added, so they must be set before the call they should affect.
 * Rejected composite settings go to handleError, which asks the error handlers newest-first and
 * throws if none accepts.
 */
package com.t4l.visual.graphics;

import com.t4l.Misc;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

//VisualGraphics2D

/**
 * 
 * A Graphics2D implementation that outputs to a VisualCanvas
 */
public class VisualGraphics2D extends Graphics2D {

	/**
	 * @param autoExceptionHandler
	 *            If true, errors are printed once and suppressed instead of
	 *            being thrown.
	 */
	public VisualGraphics2D(boolean autoExceptionHandler) {
		// When true, errors are printed once and swallowed, so an unsupported composite does not
		// stop the caller.
		if (autoExceptionHandler)
			addErrorHandler(new SuppressingHandler());
		// A TexturePaintFilter is always installed first; because filter walks the list from the
		// end, filters added later run before it.
		addFilter(new TexturePaintFilter());
		
	}

	
	public void addRenderingHints(Map hints) {
		currentHints.putAll(hints);
	}

	/**
	 * Held in device space, already mapped through the transform in force when clip or setClip was
	 * called; null means unclipped, and later transform changes do not move it.
	 */
	Area currentClip = null;

	public void clip(Shape clipping) {
		/*
		 * ignore a 1x1 clipping rectangle while nothing has been drawn on the canvas yet
		 */
		if (currentClip == null && canvas.getRealChildCount() == 0) {
			// Only while the canvas is empty and no clip exists: a clip whose integer bounds are
			// exactly 1x1 is dropped, so clip(new Rectangle(0,0,1,1)) as the first call leaves
			// currentClip null.
			java.awt.Rectangle r = MiscAWT.getBounds(clipping, null, null).getBounds();
			if (r.width == 1 && r.height == 1)
				return;
		}
		// The first clip sets the area and later calls intersect with it, so the clip only shrinks
		// until setClip replaces it.
		if (currentClip == null)
			currentClip = new Area(currentTransform.createTransformedShape(clipping));
		else
			currentClip.intersect(new Area(currentTransform.createTransformedShape(clipping)));
	}

	Paint currentPaint = Color.white;

	/**
	 * Starts transparent at 1x1 and grows in add while adjustCanvasToFit is true.
	 */
	VisualCanvas canvas = new VisualCanvas(new Color(0, 0, 0, 0), 1, 1);

	AffineTransform currentTransform = new AffineTransform();

	/**
	 * Created lazily by addFilter; null and empty both mean paints and strokes pass through
	 * unchanged.
	 */
	Vector filters;

	private VisualShape drawShape(Shape s) {
		VisualShape v = new VisualShape(s, true);
		v.setFillActive(false);
		v.setStrokeActive(true);
		// Bounds are taken before add applies the current transform, so filters see the shape's
		// untransformed bounds.
		Rectangle2D r = v.getBounds();
		v.setStroke((Stroke) filter(currentStroke, r));
		// With a null paint the stroke paint keeps whatever VisualShape sets by default.
		if (currentPaint != null)
			v.setStrokePaint((Paint) filter(currentPaint, r));

		add(v);
		return v;
	}

	public void addFilter(VGFilter filter) {
		if (filters == null)
			filters = new Vector();
		filters.add(filter);
	}

	/**
	 * Each filter receives the previous filter's output, last-registered first; with filters
	 * [TexturePaintFilter, F], F runs and its result goes to TexturePaintFilter.
	 */
	private Object filter(Object o/* Paint or Stroke */, Rectangle2D r) {
		if (filters == null)
			return o;
		if (filters.size() == 0)
			return o;

		for (int a = filters.size() - 1; a >= 0; a--) {
			VGFilter v = (VGFilter) filters.get(a);
			o = v.filter(o, r);
		}
		return o;

	}

	public void draw(Shape s) {
		drawShape(s);
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/**
	 * While true, each added member can widen or heighten the canvas; the canvas never shrinks,
	 * and content at negative coordinates does not enlarge it.
	 */
	boolean adjustCanvasToFit = true;

	private void add(VisualMember m) {
		// Maps the member into device space before clipping, merging and bounds checks, all of
		// which work in that space.
		m.transform(currentTransform);
		if (currentClip != null) {
			// A clone is stored so later intersect calls on currentClip do not change members
			// already added.
			m.setClipping((Area) currentClip.clone());
		}
		/*
		 * does this member extend an already existing member? If so, active stroke,
		 * etc.
		 */
		if (canvas.getRealChildCount() > 0) {
			// Handles fill(s) followed by draw(s) on an equal shape: the stroke moves onto the
			// existing fill-only member rather than adding a second one, and the early return
			// skips the alpha and canvas-size steps.
			if (m instanceof VisualShape) {
				VisualMember m2 = (VisualMember) canvas.getChildAt(canvas.getRealChildCount() - 1);
				if (m2 instanceof VisualShape) {
					VisualShape s2 = (VisualShape) m;
					VisualShape s1 = (VisualShape) m2;
					if (VisualShape.shapeEquals(s1, s2) && s1.isFillActive() && !s1.isStrokeActive()
							&& s2.isStrokeActive() && !s2.isFillActive()) {
						s1.setStrokeActive(true);
						s1.setStroke(s2.getStroke());
						s1.setStrokePaint(s2.getStrokePaint());
						return;
					}
				}

			}
		}
		// Only an SRC_OVER composite passes its alpha to the member; a CLEAR composite accepted by
		// setComposite sets no alpha here.
		if (currentComposite instanceof AlphaComposite) {
			AlphaComposite ac = (AlphaComposite) currentComposite;
			if (ac.getRule() == AlphaComposite.SRC_OVER)
				m.setAlpha(ac.getAlpha());
		}
		canvas.add(m, false);

		// The canvas reaches the right and bottom edges of the visible part of the member; bounds
		// x=10, width=50 on a 1-wide canvas set the width to 60.
		if (adjustCanvasToFit) {
			Rectangle2D r = m.getBounds();
			if (currentClip != null) {
				Area a = new Area(currentClip);
				a.intersect(new Area(m.getOutline()));
				r = a.getBounds2D();
			}
			if (r.getWidth() + r.getX() > canvas.getWidth())
				canvas.setWidth(r.getWidth() + r.getX());
			if (r.getHeight() + r.getY() > canvas.getHeight())
				canvas.setHeight(r.getHeight() + r.getY());

		}

	}

	public void drawGlyphVector(GlyphVector glyphs, float x, float y) {
		Shape s;
		// Glyphs become an outline placed at (x,y) and are filled like any shape, so this text is
		// recorded as geometry, not as a text box.
		s = glyphs.getOutline(x, y);
		fill(s);
	}

	public void drawImage(java.awt.image.BufferedImage img, java.awt.image.BufferedImageOp op, int x, int y) {
		// The op writes into a compatible destination image, which is then drawn at (x,y).
		java.awt.image.BufferedImage image = op.createCompatibleDestImage(img, img.getColorModel());
		op.filter(img, image);
		drawImage(image, x, y, null);
	}

	/**
	 * The transform argument is applied first, then the current transform.
	 */
	public boolean drawImage(Image img, AffineTransform t, ImageObserver obs) {
		// The t argument goes on the member, and add later applies the current transform on top of
		// it.
		BufferedImage bi;
		if (img instanceof BufferedImage)
			bi = (BufferedImage) img;
		else {
			bi = ImageUtilities.createBufferedImage(img);
		}

		VisualImage vi = new VisualImage(bi);
		if (t != null)
			vi.setTransform(t);
		add(vi);
		return true;
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage img, AffineTransform t) {
		drawRenderedImage(img.createDefaultRendering(), t);
	}

	public void drawBufferedImage(BufferedImage bi, AffineTransform t, Rectangle sourceRect) {
		drawBufferedImage(bi, t, sourceRect, true);
	}

	/**
	 * The three-argument callers pass bi == img as copyNeeded, so a snapshot is taken only when
	 * the caller's own image object would otherwise be stored in the member.
	 */
	private void drawBufferedImage(BufferedImage bi, AffineTransform t, Rectangle sourceRect, boolean copyNeeded) {
		if (copyNeeded) {
			/*
			 * draw into a separate image instance
			 */
			BufferedImage bi2 = ImageUtilities.createBufferedImage(bi.getWidth(), bi.getHeight(), bi.getType(), true);
			Graphics g = bi2.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = bi2;
		}
		if (t == null)
			t = new AffineTransform();
		VisualImage vi = new VisualImage(bi);
		vi.setTransform(t);
		// sourceRect is in image pixels and limits which part of the image shows.
		if (sourceRect != null)
			vi.setClipping(new Rectangle(sourceRect), false);
		add(vi);
	}

	public void drawRenderedImage(java.awt.image.RenderedImage img, AffineTransform t) {
		BufferedImage bi = ImageUtilities.createBufferedImage(img);
		drawBufferedImage(bi, t, null, bi == img);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator,
	 * float, float)
	 */
	public void drawString(AttributedCharacterIterator aci, float x, float y) {
		StyledTextBox stb = new StyledTextBox();
		AttributedString as = new AttributedString(aci);
		stb.setAttributedString(as);

		FontRenderContext context = getFontRenderContext();
		// Width is measured without a wrap limit, and the height is computed for that width.
		float width = stb.getWidth(context);
		float height = stb.getHeight(context, width);
		TextLayout[] t = stb.getLayouts(context, as, Float.MAX_VALUE, Integer.MAX_VALUE, Float.MAX_VALUE,
				2);

		// Converts the baseline y into the top of the box using only the first layout's ascent:
		// baseline 100 with ascent 12 gives a top of 88.
		y = y - t[0].getAscent();
		stb.bounds = new Rectangle2D.Float(x, y, width, height);
		VisualTextBox b = new VisualTextBox(stb);
		Rectangle2D bounds = b.getBounds();
		// Unlike fill, a null paint is still passed through the filters.
		b.setFill((Paint) filter(currentPaint, bounds));
		add(b);
	}

	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	public void drawString(String s, float x, float y) {
		Font f = getFont();
		if (f != null) {
			// The current font is applied to the whole string as its FONT attribute; with no font
			// set the string carries no attributes.
			Hashtable map = new Hashtable();
			map.put(TextAttribute.FONT, f);
			drawString(new AttributedString(s, map).getIterator(), x, y);
		} else
			drawString(new AttributedString(s).getIterator(), x, y);
	}

	public void drawString(String s, int x, int y) {
		Font f = getFont();
		if (f != null) {
			Hashtable map = new Hashtable();
			map.put(TextAttribute.FONT, f);
			// Resolves to the iterator overload taking ints, which converts x and y to float.
			drawString(new AttributedString(s, map).getIterator(), x, y);
		} else
			drawString(new AttributedString(s).getIterator(), x, y);
	}

	public void fill(Shape shape) {
		VisualShape v = new VisualShape(shape, true);
		v.setStrokeActive(false);
		v.setFillActive(true);
		Rectangle2D r = v.getBounds();
		if (currentPaint != null)
			v.setFill((Paint) filter(currentPaint, r));
		add(v);
	}

	/**
	 * Hints are only stored and returned; the drawing code shown does not read them.
	 */
	RenderingHints currentHints = new RenderingHints(new Hashtable());

	public Color getBackground() {
		return currentBackground;
	}

	public void setBackground(Color c) {
		currentBackground = c;
	}

	/**
	 * Any paint that is not a Color, null included, is reported as white.
	 */
	public static Color getColor(Paint p) {
		if (p instanceof Color) {
			return (Color) p;
		}
		return Color.white;
	}

	Composite currentComposite = AlphaComposite.SrcOver;

	public Composite getComposite() {
		return currentComposite;
	}

	/**
	 * Reports the default screen configuration; in a headless environment the platform throws
	 * here.
	 */
	public GraphicsConfiguration getDeviceConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();
	}

	/**
	 * Fixed identity transform with antialiasing and fractional metrics; text is measured with it
	 * whatever the current transform or hints are.
	 */
	private FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);

	public FontRenderContext getFontRenderContext() {
		return frc;
	}

	public Paint getPaint() {
		return currentPaint;
	}

	public Object getRenderingHint(RenderingHints.Key key) {
		return currentHints.get(key);
	}

	public RenderingHints getRenderingHints() {
		// Returns a copy, so callers' edits do not reach currentHints.
		return new RenderingHints((Map) currentHints);
	}

	Stroke currentStroke = new BasicStroke(1.0f);

	public Stroke getStroke() {
		return currentStroke;
	}

	public AffineTransform getTransform() {
		return (AffineTransform) currentTransform.clone();
	}

	/**
	 * Prints a stack trace and always reports no hit.
	 */
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		Thread.dumpStack();
		return false;
	}

	public void rotate(double theta, double x, double y) {
		currentTransform.rotate(theta, x, y);
	}

	public void rotate(double theta) {
		currentTransform.rotate(theta);
	}

	public void scale(double scaleX, double scaleY) {
		currentTransform.scale(scaleX, scaleY);
	}

	Color currentBackground = new Color(0, 0, 0, 0);

	Font currentFont;

	/**
	 * Remembers the last composite that was not XOR so that setPaintMode can restore it.
	 */
	Composite lastPaintComposite = AlphaComposite.SrcOver;

	public void setComposite(Composite c1) {
		// XOR is recognised by comparing the rule with xorType from the static lookup;
		// lastPaintComposite is updated before validation, even for composites rejected below.
		boolean usePaintComposite = true;
		if (c1 instanceof AlphaComposite) {
			int rule = ((AlphaComposite) c1).getRule();
			if (rule == xorType)
				usePaintComposite = false;
		}
		if (usePaintComposite)
			lastPaintComposite = c1;

		// Accepts SRC_OVER at any alpha and CLEAR at full alpha; other AlphaComposite rules,
		// partial CLEAR and any other Composite go to handleError and leave currentComposite
		// unchanged.
		if (c1 instanceof AlphaComposite) {
			AlphaComposite ac = (AlphaComposite) c1;
			int rule = ac.getRule();
			float alpha = ac.getAlpha();
			if (rule != AlphaComposite.SRC_OVER) {
				if (rule != AlphaComposite.CLEAR) {
					handleError(VGException.ALPHACOMPOSITE_UNSUPPORTED, ac);
					return;
				}
				if (alpha < 1) {
					handleError(VGException.PARTIAL_CLEAR_COMPOSITE);
					return;
				}
			}
			currentComposite = c1;
			return;
		}
		handleError(VGException.COMPOSITE_UNSUPPORTED);
	}

	public void setPaint(Paint p) {
		currentPaint = p;
	}

	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		currentHints.put(hintKey, hintValue);
	}

	public void setRenderingHints(Map hints) {

		currentHints.putAll(hints);
	}

	public void setStroke(Stroke s) {
		currentStroke = s;
	}

	public void setTransform(AffineTransform Tx) {
		// Copies Tx, so the caller's later changes to it have no effect here.
		currentTransform = new AffineTransform(Tx);
	}

	public void shear(double shx, double shy) {
		currentTransform.shear(shx, shy);
	}

	public void transform(AffineTransform Tx) {
		// Concatenation means Tx acts on coordinates first, before the existing transform.
		currentTransform.concatenate(Tx);
	}

	public void translate(double tx, double ty) {
		currentTransform.translate(tx, ty);
	}

	public void translate(int x, int y) {
		currentTransform.translate(x, y);
	}

	/**
	 * Only prints a stack trace; nothing is recorded on the canvas.
	 */
	public void clearRect(int x, int y, int width, int height) {
		Thread.dumpStack();

	}

	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		Thread.dumpStack();

	}

	public Graphics create() {
		Thread.dumpStack();

		return null;
	}

	public void dispose() {
		Thread.dumpStack();
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// OPEN closure gives just the curved outline, with no chord or radius lines.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawImage(java.awt.Image, int, int, java.awt.Color,
	 * java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int x, int y, Color bcolor, ImageObserver observer) {
		// A pure translation puts the image's top-left corner at (x,y).
		AffineTransform t = new AffineTransform();
		t.translate(x, y);
		BufferedImage bi = ImageUtilities.createBufferedImage(img);
		drawBufferedImage(bi, t, null, bi == img);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#drawImage(java.awt.Image, int, int,
	 * java.awt.image.ImageObserver)
	 */
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return drawImage(img, x, y, null, observer);
	}

	/**
	 * Maps the image corners (0,0), (w,0) and (0,h) onto the target rectangle; a 100x50 image
	 * drawn at (10,20) with width 200 and height 50 is scaled 2x horizontally and shifted by
	 * (10,20).
	 */
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bcolor, ImageObserver observer) {
		BufferedImage bi = ImageUtilities.createBufferedImage(img);
		Point oldP1 = new Point(0, 0);
		Point oldP2 = new Point(bi.getWidth(), 0);
		Point oldP3 = new Point(0, bi.getHeight());
		Point newP1 = new Point(x, y);
		Point newP2 = new Point(x + width, y);
		Point newP3 = new Point(x, y + height);
		AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
		drawBufferedImage(bi, t, null, bi == img);
		return true;
	}

	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return drawImage(img, x, y, width, height, null, observer);
	}

	/**
	 * Maps source corners onto destination corners, so swapped coordinates mirror the image;
	 * sx1=0, sx2=10 onto dx1=20, dx2=0 flips it horizontally.
	 */
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			Color bcolor, ImageObserver observer) {
		BufferedImage bi = ImageUtilities.createBufferedImage(img);
		Point oldP1 = new Point(sx1, sy1);
		Point oldP2 = new Point(sx2, sy1);
		Point oldP3 = new Point(sx1, sy2);
		Point newP1 = new Point(dx1, dy1);
		Point newP2 = new Point(dx2, dy1);
		Point newP3 = new Point(dx1, dy2);
		AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
		// The source rectangle also clips the image, so pixels outside it do not show.
		drawBufferedImage(bi, t, new Rectangle(sx1, sy1, sx2 - sx1, sy2 - sy1), bi == img);
		return true;
	}

	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
			ImageObserver observer) {
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	/**
	 * Draws the polygon as a closed path.
	 */

	public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
		drawPolygon(xPoints, yPoints, nPoints, true);
	}

	/**
	 * Needs nPoints of at least 1, because the endpoint test reads index nPoints - 1; an open
	 * request only changes the path when the first and last points differ.
	 */
	public void drawPolygon(int xPoints[], int yPoints[], int nPoints, boolean closedPolygon) {
		java.awt.Polygon p = new java.awt.Polygon(xPoints, yPoints, nPoints);
		VisualShape polygonShape = drawShape(p);
		if (xPoints[0] == xPoints[nPoints - 1] && yPoints[0] == yPoints[nPoints - 1])
			;
		else {
			if (!closedPolygon) {
				polygonShape.setPathClosed(0, false);
			}
		}
		if (closedPolygon) {
			polygonShape.setPathClosed(0, true);
		}
	}

	public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
		drawPolygon(xPoints, yPoints, nPoints, false);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// PIE closure fills the wedge out to the ellipse centre.
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		java.awt.Polygon p = new java.awt.Polygon(xPoints, yPoints, nPoints);
		fill(p);
	}

	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));

	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	/**
	 * Converts the stored device-space clip back into the current user space; a non-invertible
	 * transform gives an empty area.
	 */
	public Shape getClip() {
		if (currentClip == null)
			return null;
		try {
			return currentClip.createTransformedArea(currentTransform.createInverse());
		} catch (java.awt.geom.NoninvertibleTransformException e) {
			return new Area();
		}
	}

	public Rectangle getClipBounds() {
		if (currentClip == null)
			return null;
		return getClip().getBounds();
	}

	public Color getColor() {
		return getColor(currentPaint);
	}

	public Font getFont() {
		return currentFont;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#getFontMetrics(java.awt.Font)
	 */
	public FontMetrics getFontMetrics(Font f) {
		return new VGFontMetrics(f, getFontRenderContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.Graphics#setClip(int, int, int, int)
	 */
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	public void setClip(Shape clip) {
		if (clip == null) {
			currentClip = null;
			return;
		}
		// Replaces the clip instead of intersecting with it, mapped through the transform in force
		// now.
		currentClip = new Area(currentTransform.createTransformedShape(clip));
	}

	public void setColor(Color c) {
		setPaint(c);
	}

	public void setFont(Font font) {
		currentFont = font;
	}

	public void setPaintMode() {
		setComposite(lastPaintComposite);
	}

	/**
	 * Set only by the static block's reflective lookup; it stays null if the lookup fails.
	 */
	private static Composite xorComposite = null;

	private static int xorType;

	private static final float javaVersion = Misc.getJavaVersion();

	/**
	 * If the lookup found AlphaComposite.Xor, it is passed to setComposite, where its rule is
	 * neither SRC_OVER nor CLEAR, so handleError is reached there as well.
	 */
	public void setXORMode(Color c1) {
		if (javaVersion >= 1.3999) {
			/*
			 * xorComposite is only set if AlphaComposite.Xor exists in this JVM.
			 */
			if (xorComposite == null) {
				handleError(VGException.XOR_NOT_FOUND);
				return;

			}
			setComposite(xorComposite);
		} else
			handleError(VGException.XOR_NOT_AVAILABLE);
	}

	Vector handlers;

	private void handleError(int i) {
		handleError(i, null);
	}

	private void handleError(int i, Object o) {
		VGException v = new VGException(i, o);
		handleError(v);
	}

	/**
	 * The newest handler is asked first, and the first one returning true ends the search; with no
	 * handlers, or none accepting, the exception is thrown to the caller.
	 */
	private void handleError(RuntimeException e) {
		/*
		 * give each handler a chance. If none handles it, throw the exception
		 */

		if (handlers != null)
			for (int a = handlers.size() - 1; a >= 0; a--) {
				ErrorHandler h = (ErrorHandler) handlers.get(a);
				if (h.handleThrowable(e))
					return;
			}
		throw e;

	}

	public void addErrorHandler(ErrorHandler e) {
		if (handlers == null)
			handlers = new Vector();
		handlers.add(e);
	}

	/**
	 * Prints through ErrorManager.printOnce and always reports the error as handled.
	 */
	class SuppressingHandler implements ErrorHandler {

		public boolean handleThrowable(Throwable t) {
				ErrorManager.printOnce(t);
			return true;
		}

	}

	static Class alphaCompositeClass;

	static {
		// Reads AlphaComposite.Xor and the XOR rule constant through reflection; any failure is
		// swallowed, leaving xorComposite null and xorType 0.
		try {
			Class c1 = alphaCompositeClass;
			if (c1 == null) {
				try {
					c1 = Class.forName("java.awt.AlphaComposite");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				alphaCompositeClass = c1;
			}
			Class compositeClass = c1;
			Field f = compositeClass.getField("Xor");
			xorComposite = (Composite) f.get(null);
			f = compositeClass.getField("XOR");
			xorType = f.getInt(null);
		} catch (Throwable t) {
		}

	}

}
