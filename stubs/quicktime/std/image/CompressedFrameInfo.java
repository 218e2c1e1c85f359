/*
 * Stand-in for QuickTime for Java's quicktime.std.image.CompressedFrameInfo: the
 * size of a compressed frame and its similarity to the frame before (0 for a
 * key frame).
 */
package quicktime.std.image;

public class CompressedFrameInfo {
	private final int dataSize, similarity;

	public CompressedFrameInfo(int dataSize, int similarity) {
		this.dataSize = dataSize;
		this.similarity = similarity;
	}

	public int getDataSize() {
		return dataSize;
	}

	public int getSimilarity() {
		return similarity;
	}
}
