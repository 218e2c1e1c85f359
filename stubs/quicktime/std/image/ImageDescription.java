/*
 * Stand-in for QuickTime for Java's quicktime.std.image.ImageDescription: the
 * format and size of video frames.
 */
package quicktime.std.image;

import quicktime.std.movies.media.SampleDescription;

public class ImageDescription extends SampleDescription {
	private final int width, height, depth;

	public ImageDescription(int format, int width, int height, int depth) {
		super(format);
		this.width = width;
		this.height = height;
		this.depth = depth;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDepth() {
		return depth;
	}

	public String toString() {
		return super.toString() + " width=" + width + " height=" + height + " depth=" + depth;
	}
}
