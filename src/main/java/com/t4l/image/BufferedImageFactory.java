package com.t4l.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * A source of images of a given size, which takes images back for reuse.
 */
public interface BufferedImageFactory {
	/** Returns an image of this size. */
	public BufferedImage getImage(Dimension d);

	/** Takes an image back for later use. */
	public void putImage(BufferedImage bi);

	/** Forgets the images of this size; returns true if there were any. */
	public boolean releaseImages(Dimension d);
}
