/*
 * Draws a slider whose track is a solid black wedge spanning the whole component, narrowing to a
 * point at the left or bottom, drawn over a focus ring. paint applies a faded composite for
 * disabled sliders and recomputes the geometry before the basic painting, which calls paintTrack.
 * autoSnap replaces the basic track listener with one that sets the value straight from the
 * pointer.
 */
package com.t4l.plaf;

import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicSliderUI;

public class IncrementalSliderUI extends BasicSliderUI {

	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/**
	 * Set in the constructor; paintTrack reads its bounds and orientation.
	 */
	JSlider slider;
	Polygon strip;
	boolean autoSnap;
	
	/**
	 * A press sets the value under the pointer and takes focus; a drag repeats the press, so the
	 * value follows the mouse.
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

	public IncrementalSliderUI(JSlider slider, boolean autoSnap)
	{
		super(slider);
		this.slider = slider;
		this.autoSnap = autoSnap;
	}
	
	//
	// Implementation
	//
	
	/**
	 * The focus is painted around the strip in paintTrack instead.
	 * 
	 */
	public void paintFocus (Graphics g)
	{
	}
	
	public void paint (Graphics g, JComponent component)
	{
		Graphics2D g2 = (Graphics2D)g;
		Composite oldComposite = g2.getComposite();		

		// Disabled sliders paint at 30 percent opacity; the composite is put back afterwards.
		if (!component.isEnabled())
		{
			Composite disabledComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);	
			g2.setComposite(disabledComposite);			
		}
		
		calculateGeometry();
		
		super.paint(g, component);

		g2.setComposite(oldComposite);
	}
	
	public void paintTrack (Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;

		Object obj = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The component's own width and height define the wedge, so it fills the slider whatever
		// the track rectangle is.
		Rectangle bounds = slider.getBounds();
		
		strip = new Polygon();
		if (slider.getOrientation() == JSlider.HORIZONTAL)
		{			
			// Example: a 100 by 40 horizontal slider gives points (0,20), (100,10) and (100,30).
			int offset = bounds.height / 4;
			strip.addPoint(0, bounds.height/2);
			strip.addPoint(bounds.width, offset);
			strip.addPoint(bounds.width, bounds.height - offset);
		} else
		{
			// Vertical wedges point down to the bottom center and widen to the top, inset a
			// quarter of the width on each side.
			int offset = bounds.width / 4;
			strip.addPoint(bounds.width/2, bounds.height);
			strip.addPoint(bounds.width - offset, 0);
			strip.addPoint(offset, 0);
		}

		// The focus is painted around the strip just built, under it.
		if (slider.hasFocus())
		{
			MiscAWT.paintFocus(g2, strip);
		}

		g2.setColor(Color.black);
		g2.fill(strip);
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, obj);
	}
	
	public void installUI (JComponent c)
	{
		super.installUI(c);
		// With autoSnap, snapListener replaces the basic track listener for both mouse and motion
		// events.
		if (autoSnap && c instanceof JSlider)
		{
			c.removeMouseListener(trackListener);
			c.removeMouseMotionListener(trackListener);
			c.addMouseListener(snapListener);
			c.addMouseMotionListener(snapListener);
		}
	}
}
