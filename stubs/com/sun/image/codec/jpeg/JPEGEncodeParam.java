/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGEncodeParam: the
 * settings of a JPEG encoder, here its quality (0 to 1).
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	private float quality = 0.75f;

	JPEGEncodeParam() {
	}

	/** Sets the quality, 0 (smallest) to 1 (best); forceBaseline is not used by javax.imageio. */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0, Math.min(1, quality));
	}

	public float getQuality() {
		return quality;
	}
}
