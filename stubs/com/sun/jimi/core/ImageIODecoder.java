/*
 * Part of the Jimi stand-in (no such class in Jimi): a decoder that hands on to
 * the javax.imageio reader of a format name.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageIODecoder implements JimiDecoder {
	private final String format;

	public ImageIODecoder(String format) {
		this.format = format;
	}

	public BufferedImage decode(InputStream in) throws JimiException {
		Iterator readers = ImageIO.getImageReadersByFormatName(format);
		if (!readers.hasNext()) throw new JimiException("No " + format + " reader");
		ImageReader reader = (ImageReader) readers.next();
		try {
			ImageInputStream iis = ImageIO.createImageInputStream(in);
			try {
				reader.setInput(iis);
				return reader.read(0);
			} finally {
				iis.close();
			}
		} catch (IOException e) {
			throw new JimiException("Could not read the " + format + " image: " + e.getMessage(), e);
		} finally {
			reader.dispose();
		}
	}
}
