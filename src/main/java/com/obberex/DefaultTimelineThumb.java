/*
 * Draws a scroll-bar-style timeline thumb in the look-and-feel's scroll bar colors and caches each
 * rendered image in a static table that all instances share. paint builds a key from the class
 * name, focus, selection and size, and calls makeThumb only when that key is not yet cached.
 * makeThumb paints a gradient or flat body, light and dark edge lines, an optional focus rectangle
 * and a dark overlay when selected.
 */
package com.obberex;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.UIManager;

public class DefaultTimelineThumb extends TimelineThumb
{
	Color main, shadow1, shadow2, lightShadow;

	boolean boring = false;

	public DefaultTimelineThumb()
	{
		grabColors();
	}

	protected void grabColors()
	{
		main = UIManager.getDefaults().getColor("ScrollBar.thumb");
		shadow1 = UIManager.getDefaults().getColor("ScrollBar.thumbShadow");
		shadow2 = UIManager.getDefaults().getColor("ScrollBar.thumbDarkShadow");
		lightShadow = UIManager.getDefaults().getColor("ScrollBar.thumbHighlight");

		// Missing defaults are derived in order from main, so shadow2 falls back to a darker
		// shadow1 even if shadow1 was itself derived.
		if(main == null)main = Color.gray;
		if(shadow1 == null)shadow1 = main.darker();
		if(lightShadow == null)lightShadow = main.brighter();
		if(shadow2 == null)shadow2 = shadow1.darker();
	}

	static Hashtable images = new Hashtable();

	/** @param focused true if we want the focus ring to be managed
	 *  @param selected true if we want to obscure this guy to add shadow.  */
	public void paint(Graphics g, Component c, boolean focused, boolean selected, int x, int y, int width, int height)
	{
		String key = this.getClass().getName()+"["+focused+","+selected+","+width+","+height+"]";
		Image image = (Image)images.get(key);
		if(image == null)
		{
			image = makeThumb(c,focused,selected, width, height);
			images.put(key, image);
		}

		// The image keeps the thumb at (1,1), so drawing it at (x-1, y-1) puts the thumb body back
		// at (x, y).
		g.drawImage(image, x-1, y-1, null);
	}

	public Image makeThumb(Component c, boolean focused, boolean selected, int width, int height)
	{
		int x=1, y=1;
		// The extra width and height leave room for the focus rectangle drawn one pixel outside
		// the thumb at (0,0).
		BufferedImage i = new BufferedImage(width+3, height+2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = i.createGraphics();

		if(focused)
		{
			g.setColor(new Color(shadow1.getRed(),shadow1.getGreen(),shadow1.getBlue(),192));
			g.drawRect(x-1,y-1,width+1,height+1);
		}

		if(!boring)
		{
			// The gradient spans from x-width to x+2*width, for example -29 to 61 for width 30, so
			// the body shows only the middle of the blend.
			GradientPaint gp = new GradientPaint(x-width, y+height/3, lightShadow, x+width*2, y+height*2/3, shadow1);
			g.setPaint(gp);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}
		else
		{
			g.setColor(main);
			g.fillRect(x + 2, y + 2, width - 4, height - 4);
		}

		//left and top light-gray outline
		g.setColor(lightShadow);
		g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + height - 2);

		//right and bottom deep-shadow outline
		g.setColor(shadow1);
		g.drawLine(x + width - 2, y + height - 2, x + width - 2, y + 1);
		g.drawLine(x + width - 2, y + height - 2, x + 1, y + height - 2);

		g.setColor(shadow2);
		g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + 1);
		g.drawLine(x + width - 1, y + height - 1, x + 1, y + height - 1);

		//outermost regular shadow
		g.setColor(main);
		g.drawLine(x + 0, y + 0, x + width - 1, y + 0);
		g.drawLine(x + 0, y + 0, x + 0, y + height - 1);

		if(selected)
		{
			g.setColor(new Color(0,0,0,128));
			g.fillRect(x, y, width, height);
		}

		return i;
	}

	public boolean hasShadow()
	{
		return true;
	}
}
