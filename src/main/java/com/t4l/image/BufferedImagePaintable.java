package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Wraps a BufferedImage as a {@link Paintable} that draws it at the origin.
 * The wrapped image can be replaced with {@link #setBufferedImage(BufferedImage)}.
 */
public class BufferedImagePaintable implements Paintable {

	BufferedImage image;
	int h = -1;
	int w = -1;

	public BufferedImagePaintable() {
	}

	public BufferedImagePaintable(BufferedImage bi) {
		setBufferedImage(bi);
	}
	
	/**
	 * A null image leaves the previous width and height in place; before any image they are -1.
	 * Returns this so it can be chained inline.
	 */
	public BufferedImagePaintable setBufferedImage(BufferedImage bi) {
		this.image = bi;
		
		if (bi != null) {
			w = bi.getWidth();
			h = bi.getHeight();
		}
		
		return this;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	public int getHeight() {
		return h;
	}

	public int getWidth() {
		return w;
	}

	public void paint(Graphics g, boolean isDoubleBuffered) {
		g.drawImage(image, 0, 0, null);
	}
}
