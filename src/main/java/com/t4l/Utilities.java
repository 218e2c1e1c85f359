package com.t4l;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Image helpers the programs use while they start, before the image toolkits are set up.
 */
public class Utilities {
	/**
	 * MediaTracker needs a component; this one is never shown.
	 */
	private static final Component component = new Component() {};

	/**
	 * Loads an image and waits until it is complete.
	 * @return the image, or null if <code>url</code> is null
	 */
	public static Image loadImage(URL url) {
		if (url == null) return null;
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		try {
			// Blocks until the image has loaded or failed.
			tracker.waitForID(0);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see it; the image may then be
			// incomplete.
			Thread.currentThread().interrupt();
		}
		return image;
	}

	/**
	 * Returns an ARGB <code>BufferedImage</code> with the contents of a loaded image (or the
	 * image itself if it already is a BufferedImage).
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image instanceof BufferedImage) return (BufferedImage) image;
		// At least 1 by 1, since BufferedImage rejects 0 and getWidth(null) gives -1 for an
		// unknown size.
		BufferedImage bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
