/*
 * FontMetrics whose vertical values come from the font's line metrics for the string "sample"
 * under one FontRenderContext, and whose widths come from glyph-vector logical bounds under that
 * same context.
 */
package com.t4l.visual.graphics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;

class VGFontMetrics extends FontMetrics 
{
	Font font;
	LineMetrics lm;
	FontRenderContext frc;

	public VGFontMetrics(Font f,FontRenderContext frc) 
	{
		super (f);
		font = f;
		lm = f.getLineMetrics("sample",frc);
		this.frc = frc;
	}

	public int getAscent() 
	{
		// Rounds to the nearest int by adding .5 and truncating: an ascent of 11.6 gives 12, and
		// 11.4 gives 11.
		return(int)(lm.getAscent()+.5f);
	}

	public int getDescent()
	{
		return(int)(lm.getDescent()+.5f);
	}

	public int getLeading() 
	{
		return(int)(lm.getLeading()+.5f);
	}

	public int getMaxLeading() 
	{
		return getLeading();
	}

	public int charWidth(char c) 
	{
		return charsWidth(new char[] { c },0,1);
	}

	public int charsWidth(char[] c, int off, int len) 
	{
		// Copies only the requested slice, so off and len must lie within c.
		char[] newArray = new char[len];
		System.arraycopy(c,off,newArray,0,len);

		GlyphVector gv = font.createGlyphVector(frc,newArray);
		Rectangle2D r = gv.getLogicalBounds();
		return (int)(r.getWidth()+.5);
	}
}
