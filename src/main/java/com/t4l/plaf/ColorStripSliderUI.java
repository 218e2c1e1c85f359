/*
 * Draws a slider whose track is a rounded strip filled with a multi-stop color gradient, with a
 * small triangular arrow as the thumb. paint recomputes the geometry on every call: it builds the
 * arrow polygon and the strip shape into fields and paints focus around the strip. It then lets
 * BasicSliderUI call paintTrack and paintThumb, which read those fields, so they rely on paint
 * running first. Optional arrow and track sizes override the basic thumb and track sizing, and
 * autoSnap swaps the track listener so clicks jump straight to the pointed value.
 */
package com.t4l.plaf;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class ColorStripSliderUI extends BasicSliderUI {

	/**
	 * True when os.name contains mac, in any letter case.
	 */
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	Color shadowColor = Color.darkGray;
	
	/**
	 * Rounded strip built in paint, then filled and outlined in paintTrack.
	 */
	Shape colorStrip;
	/**
	 * Gradient colors and their weights; getTrackPaint requires the first weight to be zero and
	 * passes the rest, one fewer than the colors, to GradientPaintExt.
	 */
	Color colors [];
	float weights [];
	boolean autoSnap;

	/**
	 * -1 means unset: the basic thumb size is used, and paint takes the thumb width less one as
	 * the arrow size.
	 */
	int arrowSize = -1;
	/**
	 * -1 means unset; a positive value replaces the track's thickness.
	 */
	int trackSize = -1;
	
	/**
	 * Replaces the basic track listener when autoSnap is on: a press sets the value under the
	 * pointer directly and takes focus, and a drag repeats it, so the value follows the mouse.
	 */
	MouseInputListener snapListener = new MouseInputAdapter()
	{
		public void mousePressed (MouseEvent e)
		{
			JSlider slider = (JSlider)e.getSource();
			int value = 0;
			if (slider.getOrientation() == JSlider.HORIZONTAL)
				value = valueForXPosition(e.getPoint().x);
			else 
				value = valueForYPosition(e.getPoint().y);
			slider.setValue(value);
			if (!slider.hasFocus())
				slider.requestFocus();
		}
		
		public void mouseDragged (MouseEvent e)
		{
			mousePressed(e);
		}
	};
	Polygon lower;
	
	//
	// Constructors
	//

	public ColorStripSliderUI(JSlider slider, float [] weights, Color [] colors, boolean autoSnap)
	{
		super(slider);
		// Both arrays are copied element by element, so later changes to the caller's arrays don't
		// alter painting; the Color objects themselves are shared.
		this.weights = new float [weights.length];		
		for (int i = 0; i < weights.length; i++)
			this.weights[i] = weights[i];
		this.colors = new Color [colors.length];
		for (int i = 0; i < colors.length; i++)
			this.colors[i] = colors[i];
		this.autoSnap = autoSnap;
	}
	
	public ColorStripSliderUI(JSlider slider, Color col1, Color col2, boolean autoSnap, int arrowSize, int trackSize)
	{
		this(slider, col1, col2, autoSnap);
		this.arrowSize = arrowSize;
		this.trackSize = trackSize;
	}

	public ColorStripSliderUI(JSlider slider, Color col1, Color col2, boolean autoSnap)
	{
		// Two stops: col1 at weight 0 and col2 at weight 1.
		this(slider, new float [] { 0f, 1f }, new Color [] { col1, col2 }, autoSnap);
	}

	//
	// Implementation
	//
	
	/**
	 * The focus is painted around the color strip in paint instead.
	 * 
	 */
	public void paintFocus (Graphics g)
	{
	}
	
	protected void calculateTrackRect()
	{
		super.calculateTrackRect();
		if (trackSize > 0)
		{
			if (slider.getOrientation() == JSlider.HORIZONTAL)
			{
				trackRect.height = trackSize;
			} else
			{
				trackRect.width = trackSize;
			}			
		}
	}
	
	protected void calculateThumbSize()
	{
		if (arrowSize < 0)
		{
			super.calculateThumbSize();
		} else
		{
			// Example: arrowSize 12 on a horizontal slider gives a 12 by 6 thumb; on a vertical
			// one, 6 by 12.
			thumbRect.width = arrowSize;
			thumbRect.height = arrowSize;
			if (slider.getOrientation() == JSlider.HORIZONTAL)
			{
				thumbRect.height = thumbRect.height / 2;
			} else
			{
				thumbRect.width = thumbRect.width / 2;
			}
		}
	}
	
	public void paint (Graphics g, JComponent component)
	{
		Graphics2D g2 = (Graphics2D)g;
		Composite oldComposite = g2.getComposite();		

		// Disabled sliders are painted at 30 percent opacity; the old composite is restored at the
		// end.
		if (!component.isEnabled())
		{
			Composite disabledComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);	
			g2.setComposite(disabledComposite);			
		}
		
		calculateGeometry();
		
		lower = new Polygon();
		int w = thumbRect.width - 1;
		int h = thumbRect.height - 1;

		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{
			int v = xPositionForValue(slider.getValue());
			int arrowSize = this.arrowSize;
			if (arrowSize == -1)
				arrowSize = w;
			// Upward triangle with its base on the thumb's bottom edge. Example: v 50, arrowSize
			// 10, thumbRect.y 5, h 5 gives points (45,10), (55,10), (50,5).
			lower.addPoint(v - arrowSize / 2, thumbRect.y + h);
			lower.addPoint(v + arrowSize / 2, thumbRect.y + h);
			lower.addPoint(v, thumbRect.y + h - arrowSize/2);

			float lowest = thumbRect.y + h;
			// The content area is cut to end 6 pixels above the arrow's base. The strip then takes
			// that height minus the arrow height and 3, and uses the same value as its corner arc,
			// so its ends are fully round.
			contentRect.setFrame(contentRect.getX(), contentRect.getY(), contentRect.getWidth(), lowest - contentRect.getY() - 6);
			int arc = contentRect.height - lower.getBounds().height - 3;
			colorStrip = new RoundRectangle2D.Float(contentRect.x + .5f, contentRect.y+.5f, contentRect.width - 1, arc, arc, arc);
		} else
		{
			int v = yPositionForValue(slider.getValue());
			int arrowSize = this.arrowSize;
			if (arrowSize == -1)
				arrowSize = w;
			// Vertical arrows sit at x 0 and point right.
			lower.addPoint(0, v - arrowSize / 2);
			lower.addPoint(0, v + arrowSize / 2);
			lower.addPoint(0 + arrowSize/2, v);

			int arc = contentRect.width - lower.getBounds().width - 3;
			colorStrip = new RoundRectangle2D.Float(contentRect.x + .5f + h/2 - 2, contentRect.y+.5f, arc, contentRect.height - 1, arc, arc);			
		}

		if (component.hasFocus())
		{
			MiscAWT.paintFocus(g2, colorStrip);
		}

		super.paint(g, component);

		g2.setComposite(oldComposite);
	}
	
	public void paintThumb (Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
	
		double dy = 0;
		double dx = 0;
		
		// Horizontal arrows are lifted by their height less one; the translation is undone at the
		// end.
		if (slider.getOrientation() == JSlider.HORIZONTAL)
			dy = lower.getBounds().height - 1;
		
		g2.translate(dx, -dy);

		// The white outline is drawn one pixel off the black fill, up for horizontal and right for
		// vertical, so a white edge shows beside the arrow.
		if (slider.getOrientation() == JSlider.HORIZONTAL)
			g.translate(0, -1);
		else
			g.translate(1, 0);
		g2.setColor(Color.white);
		g2.draw(lower);

		if (slider.getOrientation() == JSlider.HORIZONTAL)
			g.translate(0, 1);
		else
			g.translate(-1, 0);
		
		g2.setColor(Color.black);
		g2.fill(lower);
	
		g2.translate(-dx, +dy);
	}
	
	
	
	public void paintTrack (Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;

		Object obj = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Point2D start = null;
		Point2D end = null;
		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{			
			// The color gradient's ends are inset by half the thumb's length from each content
			// edge.
			start = new Point2D.Float(contentRect.x+(thumbRect.width-1)/2, contentRect.y);
			end = new Point2D.Float(contentRect.x+contentRect.width - (thumbRect.width - 1)/2, contentRect.y);
		} else
		{
			start = new Point2D.Float(contentRect.x, contentRect.y+(thumbRect.height-1)/2);
			end = new Point2D.Float(contentRect.x, contentRect.y+contentRect.height - (thumbRect.height - 1)/2);
		}

		Paint paint = getTrackPaint(start, end);
		g2.setPaint(paint);
		g2.fill(colorStrip);			

		int height = colorStrip.getBounds().height;


		// Shading and highlight across the strip
		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{
			// A second pass over the same strip lays a gradient across its thickness, starting 3
			// pixels outside it, to shade black and highlight white over the colors before the
			// black outline is drawn.
			start = new Point2D.Float(contentRect.x, contentRect.y - 3);
			end = new Point2D.Float(contentRect.x, contentRect.y + height+3 - 1);

			paint = new GradientPaintExt(start, end, new float[] { .25f, .7f, 1 }, new Color[] { Color.black, new Color(0, 0, 0, 0), new Color(255, 255, 255, 0), Color.white } );   
		} else
		{
			start = new Point2D.Float(contentRect.x - 3, contentRect.y);
			end = new Point2D.Float(contentRect.x + contentRect.width - 1, contentRect.y);

			paint = new GradientPaintExt(start, end, new float[] { .25f, .6f, 1 }, new Color[] { Color.black, new Color(0, 0, 0, 0), new Color(255, 255, 255, 0), Color.white } );   
		}
		g2.setPaint(paint);
		g2.fill(colorStrip);			

		g2.setColor(Color.black);
		g2.draw(colorStrip);			

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, obj);
	}
	
	public void installUI (JComponent c)
	{
		super.installUI(c);
		// With autoSnap, the basic track listener is removed from both mouse and motion events and
		// snapListener takes its place.
		if (autoSnap && c instanceof JSlider)
		{
			c.removeMouseListener(trackListener);
			c.removeMouseMotionListener(trackListener);
			c.addMouseListener(snapListener);
			c.addMouseMotionListener(snapListener);
		}
	}
	
	public Paint getTrackPaint (Point2D start, Point2D end)
	{
		// Example: weights {0, 1} with two colors give fractions {1}; a nonzero first weight
		// throws.
		float [] f = new float[weights.length - 1];
		if (weights[0] != 0)
			throw new RuntimeException("The first weight must be zero.");
		System.arraycopy(weights, 1, f, 0, weights.length - 1);
		return new GradientPaintExt(start, end, f, colors);
	}
		
}
