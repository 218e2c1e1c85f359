/*
 * Paints a timeline track as a filled rectangle with a soft shadow inside its left, top and bottom
 * edges, rounded at the two left corners, and caches each rendered track image in a static table.
 * paint widens the area when drawn on a Timeline, builds the image with makeTrack on a cache miss,
 * and draws it. It then adds a focus mark and a shadow that starts at the thumb's current tick.
 * setColor builds the shades array that every shadow method indexes, so it must run before any
 * painting.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class RoundedTimelineTrack extends DefaultTimelineTrack {

	public RoundedTimelineTrack(Color fill) {
		super(fill);
	}

	public void setColor(Color fill) {
		super.setColor(fill);
		this.shadow = new Color(190, 190, 190);
		this.upperShadow = 8;
		this.leftShadow = 7;
		this.lowerShadow = 5;
		// The array is as long as the deepest shadow, here 8; entry i is blended at (i+1)/8,
		// giving 0.125, 0.25 and so on up to 1.0.
		this.shades = new Color[Math.max(lowerShadow, Math.max(leftShadow, upperShadow))];
		for(int i = 0; i<shades.length; i++) {
			float percent = (i+1.0f)/(float)shades.length;
			Color c = MiscAWT.blendColors(this.fill, shadow, percent);
			shades[i] = c;
		}
	}
	
	/** Rendered track images, keyed by class name, size, track index, fill and frame color. */
	static Hashtable images = new Hashtable();

	/**
	 * Passed back into getTickPosition and replaced by its result on each paint.
	 */
	Point p;

	public boolean paint(Graphics2D g, Component c, int x, int y, int width, int height, int whichTrack) {
		Timeline t = null;
		if(c instanceof Timeline) {
			t = (Timeline)c;
			// Extends the track under the thumb at both ends; a thumbWidth of 10 moves x left 5
			// and adds 10 to width. The widened width is the one used in the cache key.
			x -= t.thumbWidth/2;
			width += t.thumbWidth;
		}
		
		// The cache is static, so every instance with the same class, size, track index, fill and
		// frame color shares one image.
		Color frame = (t!=null) ? t.frameColor : SystemColor.controlDkShadow;
		String key = getClass().getName()+"["+width+","+height+","+whichTrack+","+fill.getRGB()+","+frame+"]";
		Image image = (Image)images.get(key);
		if(image==null) {
			image = makeTrack(c, width, height, whichTrack);
			images.put(key, image);
		}
		
		g.drawImage(image, x, y, null);
		
		if(t!=null && t.hasFocus()) {
			drawFocus(g, x, y, width, height, whichTrack, t.getTrackCount());
		}
		if(t!=null && t.getTotalTicks()>1 && t.thumb.hasShadow()) {
			p = t.getTickPosition(t.getIndex(), p);
			// Equals p.x plus half the thumb width, rounded up; for thumbWidth 11 that is p.x-5+11
			// = p.x+6, the thumb's right edge.
			int sx = p.x - t.thumbWidth/2 + t.thumbWidth;
			paintLeftShadow(
				g, 
				t,
				sx, 
				y+1, 
				height-2,
				whichTrack
			);
		}
		return true;
	}
	
	public Image makeTrack(Component c, int width, int height, int whichTrack) {
		// One extra pixel each way, because drawRect with width and height paints its right and
		// bottom edges at column width and row height.
		BufferedImage image = new BufferedImage(width+1, height+1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		int x = 0;
		int y = 0;
		Timeline t = null;
		if(c instanceof Timeline) t = (Timeline)c;

		// Fill is inset by the shadow depths, and the shadow strips are drawn in the margins it
		// leaves; the frame goes last so it sits on top.
		paintFill(g, t,
			x+leftShadow, y+upperShadow, width-leftShadow, height-upperShadow-lowerShadow, whichTrack
		);
		paintLeftShadow(g, t, x+1, y+1, height-2, whichTrack);
		paintUpperShadow(g, t, x+1+leftShadow, y+1, width-leftShadow-2, whichTrack);
		paintLowerShadow(g, t, x+1+leftShadow, y+height-lowerShadow-1, width-leftShadow-2, whichTrack);
		paintFrame(g, t, x, y, width, height, whichTrack);
		return image;
	}
	
	public void paintFrame(Graphics g, Timeline t, int x, int y, int width, int height, int whichTrack) {
		Color color = SystemColor.controlDkShadow;
		if(t!=null) {
			color = t.frameColor;
		}
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	public void paintFill(Graphics g, Timeline t, int x, int y, int width, int height, int whichTrack) {
		g.setColor(fill);
		g.fillRect(x, y, width, height);
	}

	public void paintLeftShadow(Graphics2D g, Timeline t, final int x, int y, int height, int whichTrack) {
		paintUpperLeftShadow(g, x, y);
		paintMiddleLeftShadow(g, x, y+upperShadow, height-lowerShadow-upperShadow);
		// The middle run ends on row y+height-lowerShadow inclusive, so the lower corner starts
		// one row below it.
		paintLowerLeftShadow(g, x, y+height-lowerShadow+1);
	}

	public void paintUpperShadow(Graphics2D g, Timeline t, final int x, final int y, int width, int whichTrack) {
		for(int i = 0; i<upperShadow; i++) {
			// The outermost row, i = 0, takes the last shade, and the index falls by one per row
			// inward.
			g.setColor(shades[upperShadow-1-i]);
			g.drawLine(x, y+i, x+width, y+i);
		}
	}

	public void paintLowerShadow(Graphics2D g, Timeline t, final int x, final int y, int width, int whichTrack) {
		for(int i = 0; i<lowerShadow; i++) {
			g.setColor(shades[lowerShadow-1-i]);
			// Rows run from y+lowerShadow, the row just above the frame's bottom edge, up to y+1;
			// the bottom row takes the last shade.
			g.drawLine(x, y+lowerShadow-i, x+width, y+lowerShadow-i);
		}
	}

	public void paintMiddleLeftShadow(Graphics2D g, final int x, final int y, int height) {
		for(int i = 0; i<leftShadow; i++) {
			g.setColor(shades[leftShadow-1-i]);
			g.drawLine(x+i, y, x+i, y+height);
		}
	}

	public void paintUpperLeftShadow(Graphics2D g, final int x, final int y) {
		final double cx = leftShadow+x;
		final double cy = upperShadow+y;

		for(int _x = x; _x<x+leftShadow; _x++) {
			for(int _y = y; _y<y+upperShadow; _y++) {
				// Index is the pixel's rounded distance from the inner corner point (cx,cy),
				// capped at the last shade, which rounds the corner: the pixel next to the corner
				// is 1.41 away and gets 1, while the outer corner is 10.6 away and is capped at 7.
				int i = Math.min(shades.length-1, (int)(.5d+Math.sqrt((_x-cx)*(_x-cx)+(_y-cy)*(_y-cy))));
				g.setColor(shades[i]);
				g.fillRect(_x, _y, 1, 1); //TODO: performance -- investigate drawing a line here instead.
			}
		}
	}

	public void paintLowerLeftShadow(Graphics2D g, final int x, final int y) {
		final double cx = leftShadow+x;
		// The centre lies on the block's top row, so distance, and with it the shade index, grows
		// downward and to the left.
		final double cy = y;

		for(int _x = x; _x<x+leftShadow; _x++) {
			for(int _y = y; _y<y+lowerShadow; _y++) {
				int i = Math.min(shades.length-1, (int)(.5d+Math.sqrt((_x-cx)*(_x-cx)+(_y-cy)*(_y-cy))));
				g.setColor(shades[i]);
				g.fillRect(_x, _y, 1, 1); //TODO: performance -- investigate drawing a line here instead.
			}
		}
	}
}
