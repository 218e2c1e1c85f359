/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGEncodeParam: the
 * settings of a JPEG encoder. Its quality (0 to 1) is what the javax.imageio
 * writer uses; the other settings are kept and handed back.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam extends JPEGDecodeParam, Cloneable {
	/** Sets the quality, 0 (smallest) to 1 (best); forceBaseline is not used by javax.imageio. */
	void setQuality(float quality, boolean forceBaseline);

	float getQuality();

	void setDensityUnit(int unit);

	void setXDensity(int density);

	void setYDensity(int density);

	void setRestartInterval(int interval);

	void setQTable(int tableNum, JPEGQTable table);

	void setImageInfoValid(boolean valid);

	void setTableInfoValid(boolean valid);

	Object clone();
}
