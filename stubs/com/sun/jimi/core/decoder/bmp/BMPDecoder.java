/*
 * Stand-in for Jimi's com.sun.jimi.core.decoder.bmp.BMPDecoder: reads BMP images
 * through javax.imageio.
 */
package com.sun.jimi.core.decoder.bmp;

import com.sun.jimi.core.ImageIODecoder;

public class BMPDecoder extends ImageIODecoder {
	public BMPDecoder() {
		super("bmp");
	}
}
