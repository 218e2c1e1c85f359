package com.t4l.plaf.windows;

import com.t4l.awt.ComponentIndicator;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A button UI painting rounded, XP-style button backgrounds.
 */

public class RoundedXPButtonUI extends AbstractButtonUI
{
	protected boolean installDarkenedIcons()
	{
		return false;
	}

	/**
	 * returns shape optimised to avoid strokes dropping over to the edge of the shape (where they bleed.)
	 */
	private Shape getSelectedShape(int x, int y, int w, int h)
	{
		// Width and height are reduced by one so the stroked outline stays inside the component
		// bounds. For example, w=50 and h=20 give a 49x19 rectangle with 6-pixel corner arcs.
		return new RoundRectangle2D.Float(x, y, w-1, h-1, 6, 6);
	}
	/**
	 * returns shape optimised to avoid strokes dropping over to the edge of the shape (where they bleed.)
	 * This is the same as getSelectedShape with 1 more taken off the height.
	 */
	private Shape getShape(int x, int y, int w, int h)
	{
		// The extra pixel off the height leaves the bottom row free for the rollover frame's
		// bottom line.
		return new RoundRectangle2D.Float(x, y, w-1, h-2, 6, 6);
	}
	
	Color rolloverGray = new Color(205, 206, 200);
	Color rolloverHighlight1 = new Color(255, 255, 255, 200);
	Color rolloverHighlight2 = new Color(255, 255, 255, 100);
	Color rolloverShadow1 = new Color(0, 0, 0, 4);
	Color rolloverShadow2 = new Color(0, 0, 0, 20);
	Color pressedColor = new Color(225, 225, 215);
	Color pressedFrame = new Color(156, 157, 152);
	Color selectedFrame = new Color(136, 148, 160);

	public Dimension getPreferredSize(JComponent component)
	{
		Dimension d = super.getPreferredSize(component);
		// One extra pixel in each direction makes room for the one-pixel shift applied while the
		// button is pressed.
		d.width++;
		d.height++;
		return d;
	}
	protected void paintIcon(Graphics g, JComponent c, Rectangle r)
	{
		// The rectangle is cloned so that narrowing it by one pixel does not alter the caller's
		// layout rectangle.
		r = (Rectangle)r.clone();
		r.width--;
		super.paintIcon(g, c, r);
	}
	
	protected void paintText(Graphics g, AbstractButton c, Rectangle r, String s)
	{
		r = (Rectangle)r.clone();
		r.width--;
		super.paintText(g, c, r, s);
	}
	
	protected void paintText(Graphics g, JComponent c, Rectangle r, String s) {
		r = (Rectangle)r.clone();
		r.width--;
		super.paintText(g, c, r, s);
	}
	
	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator)
	{
		int x = 0;
		int y = 0;
		// Both sizes are reduced by one so that drawing at x+w or y+h stays on the component's
		// last pixel.
		int h = c.getHeight()-1;
		int w = c.getWidth()-1;
		Shape shape = null;
		
		// In the pressed state the surface is one pixel inset at top and bottom, and the frame is
		// drawn over its full size.
		if (isMouseDown || isKeyPressed)
		{
			// Fill Surface
			shape = getSelectedShape(x, y+1, w, h-2);
			g.setColor(pressedColor);
			g.fill(shape);
		
			// Draw Frame
			shape = getSelectedShape(x, y, w, h);
			g.setColor(pressedFrame);
			g.draw(shape);			
			
		 	// Shadow
			g.setColor(rolloverHighlight2);
			g.drawLine(x+2, y+h-2, x+w-3, y+h-2);

			g.setColor(rolloverShadow2);
			g.drawLine(x+2, y+1, x+w-3, y+1);
			// shift the foreground while pressed; undone in paintForeground
			g.translate(1, 1);
		}
		else
		{
			if (isSelected)
			{
				// Fill Surface
				shape = getShape(x, y+1, w, h-2);
				g.setColor(Color.white);
				g.fill(shape);
				
				// Draw Frame
				shape = getShape(x, y, w, h);
				g.setColor(selectedFrame);
				g.draw(shape);									
			} 
			else
			if (isMouseOver)
			{
				// Fill Surface				
				shape = getShape(x, y+1, w, h-2);
				// Antialiasing is off so the one-pixel highlight and shadow lines stay crisp; it
				// is switched on again after the shading.
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				
				// Gradient
				g.setPaint(new GradientPaint(x, y+3, new Color(247, 248, 243), x, h-3, new Color(241, 242, 234)));
				g.fill(shape);				
														
				// Draw Frame
				shape = getShape(x, y, w, h);
							
				// Lets do some cheezey shading
		
				// Highlights
				g.setColor(rolloverHighlight1);
				g.drawLine(x+2, y+1, x+w-2, y+1);
		
				g.setColor(rolloverHighlight2);
				// Top Highlights
				g.drawLine(x+1, y+2, x+w-1, y+2);
		
				g.drawLine(x+1, y+3, x+w-1, y+3);
				// Left Highlight
				g.drawLine(x+1, y+2, x+1, y+h-2);
		
				// Shadows
				g.setColor(rolloverShadow1);
				g.drawLine(x+1, y+h-4, x+w-2, y+h-4);

				g.drawLine(x+w-3, y+1, x+w-3, y+h-3); // line that cuts the corner						
		
				g.setColor(rolloverShadow2);
				g.drawLine(x+2, y+h-3, x+w-3, y+h-3);
				g.drawLine(x+w-2, y+2, x+w-2, y+h-4);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);				
				
				// Draw Frame
				g.setColor(rolloverGray);
				g.draw(shape);															
				// The rounded frame stops one row short of the bottom, and this line closes the
				// bottom edge between the corners.
				g.drawLine(x+3, y+h-1, x+w-4, y+h-1);
			}
		}
		
		// Focus outline
		if (hasFocus && !isMouseDown && !isKeyPressed && !isSelected)
		{
			if (shape == null)
				shape = getShape(x, y, w, h);
			
			g.setColor(new Color(0, 0, 0, 40));
			g.draw(shape);						
		}
	}
	
	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator indicator)
	{
		// This undoes the translate(1,1) from paintBackground and must use the same pressed
		// condition.
		if (isMouseDown || isKeyPressed)
			g.translate(-1, -1);
	}
}
