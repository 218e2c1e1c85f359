/*
 * Stand-in for QuickTime for Java's quicktime.qd.QDGraphics: an off-screen
 * drawing surface (a "GWorld"), here a 32-bit ARGB java.awt image.
 */
package quicktime.qd;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.QTObject;

public class QDGraphics extends QTObject {
	private final QDRect bounds;
	private final BufferedImage image;

	public QDGraphics(QDRect bounds) throws QTException {
		this(QDConstants.k32ARGBPixelFormat, bounds);
	}

	/** Any pixel format is kept as 32-bit ARGB. */
	public QDGraphics(int pixelFormat, QDRect bounds) throws QTException {
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0) throw new QTException("Empty bounds " + bounds, -50);
		this.bounds = bounds;
		image = new BufferedImage(bounds.getWidth(), bounds.getHeight(), BufferedImage.TYPE_INT_ARGB);
	}

	public QDRect getBounds() {
		return bounds;
	}

	/** The pixels of this surface. */
	public BufferedImage getImage() {
		return image;
	}

	public PixMap getPixMap() {
		return new PixMap(image);
	}
}
