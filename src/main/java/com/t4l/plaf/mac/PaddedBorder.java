/*
 * Paints a component's border as a rounded rectangle filled with a vertical gradient from the
 * theme color to its darker shade, outlined in translucent black. A two-pass translucent ring is
 * added when the component has focus. Insets are a fixed 3 pixels per side. Gradients are cached
 * in a shared static table by theme color and by (y, height), and the two focus strokes are
 * created on the first focused paint and then reused.
 */
package com.t4l.plaf.mac;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.RoundRectangle2D;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * <p>
 * The PaddedBorder class paints a rounded, gradient-filled border with a focus ring
 * for the look and feel enhancements in the com.t4l.plaf.mac package.
 * </p>
 */
class PaddedBorder extends AbstractBorder
{
	Color themeColor;
	GradientPaint border;

	public PaddedBorder(Color themeColor)
	{
		this.themeColor = themeColor;
	}

	public Insets getBorderInsets(Component c)
	{
		return getBorderInsets(c, null);
	}

	/**
	 * Every side is overwritten with 3. A passed-in Insets object is reused and returned, and a
	 * new one is made only when it is null.
	 */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		if (insets == null)
			insets = new Insets(3, 3, 3, 3);
		insets.left = 3;
		insets.right = 3;
		insets.top = 3;
		insets.bottom = 3;
		return insets;
	}

	/**
	 * Maps each theme Color to an inner Hashtable keyed by a Dimension that holds (y, height) as a
	 * pair. For example, y=0 and height=20 caches a paint running from themeColor at y 0 to
	 * themeColor.darker() at y 20.
	 */
	static Hashtable gradients = new Hashtable();
	public static GradientPaint getGradientPaint(Color themeColor, int y, int height)
	{
		GradientPaint g = null;
		Hashtable heightTable = (Hashtable)PaddedBorder.gradients.get(themeColor);
		if (heightTable == null)
		{
			heightTable = new Hashtable();
			PaddedBorder.gradients.put(themeColor, heightTable);
		}
		Dimension d = new Dimension(y, height);
		g = (GradientPaint)heightTable.get(d);
		if (g == null)
		{
			g = new GradientPaint(0.0f, y, themeColor, 0.0f, (float) (y + height), themeColor.darker());
			heightTable.put(d, g);
		}
		return g;
	}

	public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height)
	{
		Graphics2D g = (Graphics2D)graphics;
		float extra = 0.0f;
		if (PadButtonUI.version < 1.39)
			extra = 0.5f;
		// The outline is one pixel smaller than the fill at the end: width-5 against width-4. For
		// width 20 the fill spans 16 pixels from x+2 and the outline spans 15, offset by half a
		// pixel when the version check above applies.
		Shape roundRect = new RoundRectangle2D.Float(x + 2 + extra, y + 2 + extra, width - 5, height - 5, 6.0f, 6.0f);
		if (c.hasFocus())
		{
			Stroke oldStroke = g.getStroke();
			if (PaddedBorder.thickStroke1 == null)
				PaddedBorder.thickStroke1 = new BasicStroke(6.0f); 
			if (PaddedBorder.thickStroke2 == null)
				PaddedBorder.thickStroke2 = new BasicStroke(4.0f);
			Color color;
			if (UIManager.getColor("accentDark") != null)
				color = UIManager.getColor("accentDark");
			else
				color = SystemColor.textHighlight;
			// The 6-pixel stroke at alpha 32 and then the 4-pixel stroke at alpha 128 give a faint
			// halo around a darker band. Both are drawn before the gradient fill, which then
			// covers their inner halves, so only the outer part of the ring shows.
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 32);
			g.setColor(color);
			g.setStroke(PaddedBorder.thickStroke1);
			g.draw(roundRect);
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
			g.setColor(color);
			g.setStroke(PaddedBorder.thickStroke2);
			g.draw(roundRect);
			// Restores the caller's stroke so that the final black outline is not drawn with the
			// thick focus stroke.
			g.setStroke(oldStroke);
		}
		g.setPaint(PaddedBorder.getGradientPaint(themeColor, y, height));
		g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 6, 6);
		g.setColor(new Color(0, 0, 0, 128));
		g.draw(roundRect);
	}

	static Stroke thickStroke1;
	static Stroke thickStroke2;
}
