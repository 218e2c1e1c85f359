/*
 * Stand-in for QuickTime for Java's quicktime.qd.PixMap: the pixels of a
 * QDGraphics as 32-bit ARGB bytes, one row after another.
 */
package quicktime.qd;

import java.awt.image.BufferedImage;

import quicktime.QTObject;
import quicktime.util.RawEncodedData;

public class PixMap extends QTObject {
	private final BufferedImage image;

	PixMap(BufferedImage image) {
		this.image = image;
	}

	public int getPixelFormat() {
		return QDConstants.k32ARGBPixelFormat;
	}

	public int getPixelSize() {
		return 32;
	}

	/**
	 * Unpadded here; QuickTime rows may exceed width times four.
	 */
	public int getRowBytes() {
		return image.getWidth() * 4;
	}

	/** A copy of the pixels as they are now. */
	public RawEncodedData getPixelData() {
		int w = image.getWidth(), h = image.getHeight();
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		byte[] b = new byte[argb.length * 4];
		for (int i = 0; i < argb.length; i++) {
			b[4 * i] = (byte) (argb[i] >>> 24);
			b[4 * i + 1] = (byte) (argb[i] >>> 16);
			b[4 * i + 2] = (byte) (argb[i] >>> 8);
			b[4 * i + 3] = (byte) argb[i];
		}
		return new RawEncodedData(b);
	}
}
