/*
 * Stand-in for QuickTime for Java's quicktime.std.image.CSequence: a sequence of
 * frames "compressed" by copying their raw 32-bit ARGB pixels. A frame is a key
 * frame (similarity 0) at the start and every keyFrameRate frames; otherwise its
 * similarity tells how much of it equals the frame before (255 = all).
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.util.RawEncodedImage;

public class CSequence extends QTObject {
	private static final int RAW = 0x72617720; // 'raw '

	private final ImageDescription description;
	private final int keyFrameRate;
	private byte[] previous;
	private int frame;

	public CSequence(QDGraphics src, QDRect srcRect, int colorDepth, int cType, CodecComponent codec,
			int spatialQuality, int temporalQuality, int keyFrameRate, Object clut, int flags) throws QTException {
		description = new ImageDescription(RAW, srcRect.getWidth(), srcRect.getHeight(), 32);
		this.keyFrameRate = Math.max(1, keyFrameRate);
	}

	public ImageDescription getDescription() {
		return description;
	}

	public CompressedFrameInfo compressFrame(QDGraphics src, QDRect srcRect, int flags, RawEncodedImage data) throws QTException {
		byte[] pixels = src.getPixMap().getPixelData().getBytes();
		int similarity = 0;
		if (previous != null && frame % keyFrameRate != 0 && previous.length == pixels.length) {
			int same = 0;
			for (int i = 0; i < pixels.length; i += 4) {
				if (pixels[i] == previous[i] && pixels[i + 1] == previous[i + 1] && pixels[i + 2] == previous[i + 2]
						&& pixels[i + 3] == previous[i + 3]) same++;
			}
			similarity = Math.max(1, (int) (255L * same / Math.max(1, pixels.length / 4)));
		}
		data.copyFromArray(0, pixels, 0, pixels.length);
		previous = pixels;
		frame++;
		return new CompressedFrameInfo(pixels.length, similarity);
	}
}
