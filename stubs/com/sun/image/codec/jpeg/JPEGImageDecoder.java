/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGImageDecoder: reads
 * a JPEG image from a stream.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

public interface JPEGImageDecoder {
	BufferedImage decodeAsBufferedImage() throws IOException;

	/** The image's bands as stored, without color conversion. */
	Raster decodeAsRaster() throws IOException;

	/** The settings of the image decoded last, or null before decoding. */
	JPEGDecodeParam getJPEGDecodeParam();
}
