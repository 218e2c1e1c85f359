/*
 * Stand-in for QuickTime for Java's quicktime.std.image.QTImage: image compression
 * helpers. Frames are stored uncompressed, so the largest size is the raw size.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;

public class QTImage {
	private QTImage() {
	}

	public static int getMaxCompressionSize(QDGraphics src, QDRect srcRect, int colorDepth, int quality,
			int cType, CodecComponent codec) throws QTException {
		return srcRect.getWidth() * srcRect.getHeight() * 4;
	}
}
