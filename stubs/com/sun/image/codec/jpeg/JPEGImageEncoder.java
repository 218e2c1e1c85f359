/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGImageEncoder:
 * writes a JPEG image to a stream.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

public interface JPEGImageEncoder {
	JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

	void setJPEGEncodeParam(JPEGEncodeParam param);

	void encode(BufferedImage image) throws IOException;

	/** Writes the raster's bands as they are (1 band: gray, 3 bands: YCbCr). */
	void encode(Raster raster) throws IOException;
}
