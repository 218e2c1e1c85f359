/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGDecodeParam: what a
 * JPEG image holds besides its pixels, as batik's TIFF codec reads it.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam {
	int getWidth();

	int getHeight();

	int getDensityUnit();

	int getXDensity();

	int getYDensity();

	int getRestartInterval();

	int getHorizontalSubsampling(int component);

	int getVerticalSubsampling(int component);

	JPEGQTable getQTable(int tableNum);
}
