/*
 * Holds a title's text, font, size, colours, alignment and placement, and draws it into a
 * rectangular area. The font, text and size setters drop the cached TextLayouts. drawTitle
 * rebuilds them through getCachedLayouts when they are null or the area size has changed: the text
 * is split at newlines and each piece is wrapped to the area width minus 8, at the font size
 * getRealSize derives. getWidth and getHeight measure the same cached layouts. A static Vector is
 * shared by every instance as scratch space while layouts are built.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;
import java.util.Vector;

public class Title
{
	Font font;
	int size;
	String text;
	Color color;
	Color frame = null;
	int alignment;
	int placement;
	/**
	 * Null means the layouts must be rebuilt before the next measurement or draw.
	 */
	TextLayout[] cachedLayouts;

	public Title(
		String fontFamily,
		int fontSize,
		String text,
		Color color,
		int alignment,
		int placement)
	{
		// The 14-point size is not what gets drawn; getCachedLayouts derives the font at
		// getRealSize, which comes from size.
		setFont(new java.awt.Font(fontFamily, java.awt.Font.PLAIN, 14));
		setSize(fontSize);
		setText(text);
		setColor(color);
		setAlignment(alignment);
		setPlacement(placement);
	}

	public Title()
	{
	}

	public Title(Title titleExt)
	{
		setFont(titleExt.font);
		setSize(titleExt.size);
		setColor(titleExt.color);
		setText(titleExt.text);
		setAlignment(titleExt.alignment);
		setPlacement(titleExt.placement);
		this.frame = titleExt.frame;
	}
	public java.awt.Font getFont()
	{
		return font;
	}
	public void setFont(Font f)
	{
		font = f;
		cache();
	}
	public String getText()
	{
		return text;
	}
	public void setText(String s)
	{
		// Setting the same text again keeps the cached layouts.
		if (text != null && text.equals(s))
			return;
		text = s;
		cache();
	}
	public int getSize()
	{
		return size;
	}	
	/**
	 * getRealSize returns the fontsize for this object, scaled by the smaller
	 * page dimension (taken as at least 300).
	 */
	public float getRealSize(float width, float height)
	{
		float pageX = Math.min(width, height);
		pageX = Math.max(pageX, 300);
		// (size-1)*20/33 is integer division, so the size moves in steps. For example, size 34 on
		// a 600 by 400 area gives pageX 400 and 33*20/33 = 20; 20 + 12 = 32, and 400/300 * 32 is
		// about 42.67.
		return pageX/300.0f * ((size-1)*20/33 + 12);
	}
	
	/**
	 * setRealSize sets the size from the given fontsize, scaled by the smaller
	 * page dimension, and returns the resulting fontsize.
	 */
	public float setRealSize(float re, float width, float height)
	{
		float pageX = Math.min(width, height);
		pageX = Math.max(pageX, 300);
		// This inverts getRealSize and adds 0.5 before truncating, so it rounds to the nearest
		// size. For example, 32 on a 300-wide page gives (32-12)*33/20 + 1.5 = 34.5, which becomes
		// 34. The value returned is the size after that rounding.
		int size = (int)(((re*300.0f/pageX - 12.0f))*33.0f/20.0f + 1.0f + 0.5f);
		setSize(size);
		return getRealSize(width, height);
	}

	public void setSize(int size)
	{
		this.size = size;
		cache();
	}
	
	public java.awt.Color getFrame()
	{
		return frame;
	}
	
	public void setFrame(java.awt.Color c)
	{
		frame = c;
	}
	
	public Color getColor()
	{
		return color;
	}
	public void setColor(java.awt.Color c)
	{
		color = c;
	}
	public int getAlignment()
	{
		return alignment;
	}
	public int getPlacement()
	{
		return placement;
	}
	public void setAlignment(int a)
	{
		alignment = a;
	}
	public void setPlacement(int p)
	{
		placement = p;
	}
	/**
	 * clear title layout caches.
	 */
	public void cache() {
		cachedLayouts = null;
	}
	public boolean equals(Object object) {
		if (!(object instanceof Title)) return false;
		if (object == this) return true;
		Title other = (Title) object;
		if (size != other.size) return false;
		if (alignment != other.alignment) return false;
		if (placement != other.placement) return false;
		if (!color.equals(other.color)) return false;
		if (!font.equals(other.font)) return false;
		// Both frames must be null, or both must be set, before their colours are compared.
		if (!((frame == null) == (other.frame==null))) return false;
		if (frame != null && !frame.equals(other.frame)) return false;
		if (!(text.equals(other.text))) return false;
		return true;
	}
	/**
	 * Returns the width of the title.
	 */
	public float getWidth(Graphics2D g2, float width, float height) {
		return getWidth(g2.getFontRenderContext(), width, height);
	}
	/**
	 * Returns the width of the title.
	 */
	public float getWidth(FontRenderContext frc, float width, float height) {
		float maxWidth = 0f;
		// Only drawTitle compares the area with the last cached one, so these measurements may use
		// layouts built for another width.
		if (cachedLayouts == null)
			getCachedLayouts(frc, width, height);
		for (int layoutNumber=0;layoutNumber<cachedLayouts.length;++layoutNumber) {
			maxWidth = Math.max(maxWidth,cachedLayouts[layoutNumber].getVisibleAdvance());
		}
		return maxWidth;
	}
	
	public float getHeight(Graphics2D g2, float width, float height) {
		return getHeight(g2.getFontRenderContext(), width, height);
	}

	public float getHeight(FontRenderContext frc, float width, float height) {
		float heightThisFar = 0.0f;
		if (cachedLayouts == null)
			getCachedLayouts(frc, width, height);

		for (int layoutNumber=0;layoutNumber<cachedLayouts.length;++layoutNumber) {
			heightThisFar +=
				cachedLayouts[layoutNumber].getAscent() +
				cachedLayouts[layoutNumber].getDescent() +
				cachedLayouts[layoutNumber].getLeading();
		}
		return heightThisFar;
	}
	
	private static Vector v=new Vector();
	private static TextLayout[] emptyLayout;
	private static char separator = '\n';
	public void drawTitle(Graphics2D g2, float width, float height)
	{
		drawTitle(g2, 0, 0, width, height);
	}
	private float lastCachedWidth = -1;
	private float lastCachedHeight = -1;
	public void drawTitle(Graphics2D g2, float x, float y, float width, float height)
	{
		FontRenderContext frc = g2.getFontRenderContext();
		// The layouts are rebuilt whenever the area changes size, so the line breaks and font
		// size always match the current area.
		if (width != lastCachedWidth || height != lastCachedHeight)
			cache();
		g2.setFont(font);
		g2.setPaint(color);
		// Empty text uses a shared layout of one space, so it still has one line's height. That
		// layout is built once, with the first render context that is seen.
		if (text.length() == 0) {
			if (emptyLayout == null) {
				emptyLayout = new TextLayout[1];
				emptyLayout[0] = new
					TextLayout(new AttributedString(" ").getIterator(), frc);
			}
			cachedLayouts = emptyLayout;
		}
		if (cachedLayouts == null)
			getCachedLayouts(frc, width, height);
		float heightThisFar = getHeight(g2, width, height);
		// The 8 taken off width and height pairs with the 4 added to x and y when drawing, leaving
		// a margin of 4 on each side.
		float originalX = x;
		// placement: 0 top, 1 center, 2 bottom
		if (placement == 0)
			y = y+0;
		else if (placement == 1)
			y = y+(height-8-heightThisFar)/2;
		else if (placement == 2)
			y = y+height-8-heightThisFar;
		for (int layoutNumber=0;layoutNumber<cachedLayouts.length;++layoutNumber) 
		{
			// alignment: 0 left, 1 center, 2 right
			if (alignment == 0)
				x = originalX;
			else if (alignment == 1)
			{
				x = originalX + (width-8-cachedLayouts[layoutNumber].getVisibleAdvance())/2;
			}
			else if (alignment == 2)
				x = originalX + (width-8-cachedLayouts[layoutNumber].getVisibleAdvance());
			// Right-to-left layouts are moved by the unused width so they start from the right
			// edge.
			if (!cachedLayouts[layoutNumber].isLeftToRight())
				x += width - 8 - cachedLayouts[layoutNumber].getAdvance();
			y += cachedLayouts[layoutNumber].getAscent();
			// Once y plus this line's descent passes height, the counter is set to the end and the
			// remaining lines are not drawn.
			if (y+cachedLayouts[layoutNumber].getDescent() > height) {
				layoutNumber = cachedLayouts.length;
			} else {
				// The outline is drawn in the frame colour before the glyphs are filled in the
				// main colour.
				if (frame != null) {
					Shape highlight = cachedLayouts[layoutNumber].
						getOutline(AffineTransform.getTranslateInstance(4+x, 4+y));
					g2.setPaint(frame);
					g2.draw(highlight);
				}
				g2.setPaint(color);
				cachedLayouts[layoutNumber].draw(g2, 4+x, 4+y);
				y += cachedLayouts[layoutNumber].getDescent() + cachedLayouts[layoutNumber].getLeading();
			}
		}
	} // drawTitle
	
	/**
	 * Each newline-ended piece keeps a trailing space. For example, "A\n\nB" gives "A ", " " and
	 * "B", while a final newline adds no empty line. Each piece is wrapped to at most width-8,
	 * never below 0, and the area size is recorded so drawTitle can detect a change.
	 */
	private void getCachedLayouts(FontRenderContext frc, float width, float height) {
		// split the string along separator boundaries
		String temp = text;
		v.clear();
		while (temp.length() > 0) {
			if (temp.indexOf(separator) != -1) {
				v.add( temp.substring(0,temp.indexOf(separator))+" ");
				temp = temp.substring(temp.indexOf(separator)+1);
			} else {
				v.add(temp);			
				temp = "";
			}
		}
		String[] lines = new String[v.size()];
		lines = (String[]) v.toArray(lines);
		v.clear();
		int handledText = 0;
		// All lines share one font size, computed from the area.
		float fontSize = getRealSize(width, height);
		for (int layoutNumber = 0;layoutNumber<lines.length;++layoutNumber) {
			AttributedString attributedString = new AttributedString(lines[layoutNumber]);
			attributedString.addAttribute(TextAttribute.FONT, font.deriveFont(fontSize));
			LineBreakMeasurer lbm = new LineBreakMeasurer(attributedString.getIterator(), frc);
			lbm.setPosition(0);
			while (lbm.getPosition() <lines[layoutNumber].length()) {
				TextLayout tmpLayout = lbm.nextLayout(Math.max(width - 8,0));
				v.add(tmpLayout);
			}
			handledText+=lines[layoutNumber].length();
		}
		TextLayout[] layouts = new TextLayout[v.size()];
		cachedLayouts = (TextLayout[])v.toArray(layouts);
		lastCachedWidth = width;
		lastCachedHeight = height;

	}
}
