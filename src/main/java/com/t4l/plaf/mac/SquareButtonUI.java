package com.t4l.plaf.mac;

import com.t4l.OSTricks;
import com.t4l.awt.ComponentIndicator;
import com.t4l.awt.MiscAWT;
import com.t4l.plaf.AbstractButtonUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * The SquareButtonUI class is used to create square buttons.
 * 
 * @see com.t4l.plaf.mac.PadButtonUI
 */
public class SquareButtonUI extends AbstractButtonUI
{
	Color frame;
	Color shadow;
	Color highlight;
	Color alphaShadow;
	Color[] shades;

	Color selectedFrame;
	Color selectedShadow;
	Color selectedHighlight;
	Color selectedAlphaShadow;
	Color[] selectedShades;

	boolean alwaysPaintBackground;
	boolean omitFrameIfAdjacentButton;

	/**
	 * Stored here but not read by the painting code below.
	 */
	int insets;

	public SquareButtonUI(boolean omitFrameIfAdjacentButton, boolean alwaysPaintBackground)
	{
		this(new Color(130, 131, 135), new Color(222, 222, 222), Color.white, new Color(64,64,64), new Color(115,115,115), new Color(146,146,146), omitFrameIfAdjacentButton, 5, alwaysPaintBackground);
	}

	public SquareButtonUI(Color frame, Color shadow, Color highlight, Color selectedFrame, Color selectedShadow, Color selectedHighlight, boolean omitFrameIfAdjacentButton, int insets, boolean alwaysPaintBackground)
	{
		this.insets = insets;
		this.omitFrameIfAdjacentButton = omitFrameIfAdjacentButton;
		this.frame = frame;
		this.shadow = shadow;
		this.alwaysPaintBackground = alwaysPaintBackground;
		this.highlight = highlight;
		this.alphaShadow = new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 120);

		// Twenty steps blended from shadow toward highlight; index i uses weight i/20, so index 0
		// is pure shadow and the top step stops short of pure highlight.
		shades = new Color[20];
		float f;
		for (int i = 0; i < shades.length; i++)
		{
			f = i;
			f = f / shades.length;
			shades[i] = MiscAWT.blendColors(shadow, highlight, f);
		}

		this.selectedFrame = selectedFrame;
		this.selectedShadow = selectedShadow;
		this.selectedHighlight = selectedHighlight;
		this.selectedAlphaShadow = new Color(selectedShadow.getRed(), selectedShadow.getGreen(), selectedShadow.getBlue(), 120);

		this.selectedShades = new Color[20];
		for (int i = 0; i < selectedShades.length; i++)
		{
			f = i;
			f = f / selectedShades.length;
			selectedShades[i] = MiscAWT.blendColors(selectedShadow, selectedHighlight, f); 
		}
	}

	/**
	 * Since this class paints the attached frame highlight not directly on the button 
	 * but as an extension of the button, we need to know if we need to extend down 
	 * when we detect a button in a vertical toolbar below us.
	 * 
	 * @param c Mandatory: the component context to check.
	 * @return Boolean: true if the next component in a vertical toolbar is a button.
	 */
	public boolean hasAdjacentVerticalButton(Component c)
	{
		if (!(c instanceof AbstractButton))
			return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if (c2 instanceof JToolBar)
		{
			JToolBar tb = (JToolBar) c2;
			if (tb.getOrientation() != JToolBar.VERTICAL)
				return false;
			// getComponentAtIndex returns null past the last index, and null fails instanceof, so
			// the last button reports no neighbour.
			int i = tb.getComponentIndex(c);
			if (tb.getComponentAtIndex(i + 1) instanceof AbstractButton)
				return true;
		}
		return false;
	}
	
	/**
	 * Since this class paints the attached frame highlight not directly on the button 
	 * but as an extension of the button, we need to know if we need to extend to the 
	 * right when we detect a button in a horizontal toolbar to our right.
	 * 
	 * @param c Mandatory: the component context to check.
	 * @return Boolean: true if the next component in a horizontal toolbar is a button.
	 */
	public boolean hasAdjacentHorizontalButton(Component c)
	{
		if (!(c instanceof AbstractButton))
			return false;
		AbstractButton b = (AbstractButton) c;
		Container c2 = b.getParent();
		if (c2 instanceof JToolBar)
		{
			JToolBar tb = (JToolBar) c2;
			if (tb.getOrientation() != JToolBar.HORIZONTAL)
				return false;
			int i = tb.getComponentIndex(c);
			if (tb.getComponentAtIndex(i + 1) instanceof AbstractButton)
				return true;
		}
		return false;
	}

	private static Border focusedBorder = new LineBorder(new Color(149, 194, 224), 2);
	private static Border selectedFocusedBorder = new LineBorder(new Color(61, 97, 132), 2);
	private static Border indicatedBorder = new LineBorder(new Color(167, 179, 192), 1);

	/**
	 * Indicates if we should install our darkened disabled icon, defaults false.
	 * @return boolean
	 */
	protected boolean installDarkenedIcons()
	{
		return false;
	}

	/**
	 * Paint the background of the button before the normal foreground paint.
	 */
	protected void paintBackground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i)
	{
		int w = c.getWidth(), h = c.getHeight();

		// Pressed and selected states take priority over hover and focus; when no state applies
		// and alwaysPaintBackground is false, nothing is painted.
		if (isSelected || isMouseDown || isKeyPressed)
		{
			paintBackground(c, g, 0, 0, w, h, selectedFrame, selectedShadow, selectedHighlight, selectedShades, selectedAlphaShadow);
		}
		else if (hasFocus || isMouseOver || alwaysPaintBackground)
		{
			paintBackground(c, g, 0, 0, w, h, frame, shadow, highlight, shades, alphaShadow);
		}
	}

	/**
	 * Now paint any indicated focus effects over the normal component paint.
	 */
	protected void paintForeground(Graphics2D g, JComponent c, boolean isEnabled, boolean hasFocus, boolean isSelected, boolean isMouseOver, boolean isMouseDown, boolean isKeyPressed, ComponentIndicator i)
	{
		if (!isEnabled)
			return;

		// Focus and hover borders are shifted down by the same offset as the background so that
		// they line up with it.
		int yFix = getYFix();
		if (hasFocus)
		{
			if (isSelected)
			{
				if (selectedFocusedBorder != null)
					selectedFocusedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
			}
			else
			{
				if (focusedBorder != null)
					focusedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
			}
		}
		else if (isMouseOver && !isSelected)
		{
			if (c instanceof AbstractButton)
			{
				AbstractButton b = (AbstractButton) c;
				if (b.isBorderPainted())
					indicatedBorder.paintBorder(c, g, 1, 1 + yFix, c.getWidth() - 2, c.getHeight() - 2 - yFix);
			}
		}
	}

	private int getYFix()
	{
		int y = 0;
		if (OSTricks.usingTiger)
			y++;
		return y;
	}

	/**
	 * Given the component bounds and colors to use, paint the background.
	 */
	protected void paintBackground(Component c, Graphics g, int x, int y, int w, int h, Color frame, Color shadow, Color highlight, Color[] shades, Color alphaShadow)
	{
		// Under Tiger the drawn area starts one pixel lower and is one pixel shorter.
		y += getYFix();
		h -= getYFix();

		g.setColor(highlight);
		g.fillRect(x, y, w, h);
		// Growing w or h by one pushes the frame's right or bottom edge outside the clip, so
		// adjacent toolbar buttons share a single frame line.
		if (omitFrameIfAdjacentButton && hasAdjacentHorizontalButton(c))
			w++;
		else if (omitFrameIfAdjacentButton && hasAdjacentVerticalButton(c))
			h++;
		g.setColor(frame);
		g.drawRect(x, y, w - 1, h - 1);

		g.setColor(highlight);
		g.drawLine(1, y + 1, w - 2, y + 1);
		g.setColor(shades[shades.length / 2]);
		g.drawLine(1, y + 2, w - 2, y + 2);
		g.setColor(shadow);
		g.drawLine(1, y + 3, w - 2, y + 3);
		// shades.length * 0.125 is 2.5, which truncates to index 2; the 0.25 step on the next row
		// gives index 5.
		g.setColor(shades[(int) (shades.length * 0.125)]);
		g.drawLine(1, y + 4, w - 2, y + 4);
		g.setColor(shades[(int) (shades.length * 0.25)]);
		g.drawLine(1, y + 5, w - 2, y + 5);

		// Rows after the fixed top bands follow a square-root curve mapped into 0.3 to 0.9 of the
		// shade range, so the tone changes fastest near the top. With h = 24 and y = 0, row 6
		// gives f = 0.3, which is index 6.
		for (int j = 6; j < h - 4 - y; j++)
		{
			// f stays below 1, so f * 0.6 + 0.3 is under 0.9 and the index never exceeds 17.
			float f = (float) (j - 6) / (h - 4);
			f = (float) Math.pow(f, 0.5);
			f = f * 0.6f + 0.3f;
			g.setColor(shades[(int) (f * shades.length)]);
			g.drawLine(1, j, w - 2, j);
		}

		g.setColor(shades[(int) (shades.length * 0.57)]);
		g.drawLine(1, h - 2 - y, w - 2, h - 2 - y);

		// Side shading lines of decreasing length give the left and right edges a fading vertical
		// shadow.
		g.setColor(alphaShadow);
		g.drawLine(1, y + 1, 1, h - 2 - y);
		g.drawLine(1, y + 2, 1, (int) (h - 2 - h * 0.8) - y);
		g.drawLine(1, y + 3, 1, (int) (h - 2 - h * 0.6) - y);
		g.drawLine(2, y + 2, 2, (int) (h - 2 - h * 0.2) - y);
		g.drawLine(2, y + 3, 2, (int) (h - 2 - h * 0.4) - y);
		g.drawLine(w - 2, y + 1, w - 2, h - 2);
		g.drawLine(w - 2, y + 2, w - 2, (int) (h - 2 - h * 0.8) - y);
		g.drawLine(w - 2, y + 3, w - 2, (int) (h - 2 - h * 0.6) - y);
		g.drawLine(w - 3, y + 2, w - 3, (int) (h - 2 - h * 0.2) - y);
		g.drawLine(w - 3, y + 3, w - 3, (int) (h - 2 - h * 0.4) - y);
	}
}
