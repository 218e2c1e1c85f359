/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGImageDecoder: reads
 * a JPEG image from a stream.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {
	BufferedImage decodeAsBufferedImage() throws IOException;
}
