/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiReader: reads an image from a stream
 * with the decoder of the given factory and hands it out as an ImageProducer.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.InputStream;

public class JimiReader {
	private final JimiDecoderFactory decoderFactory;
	private final InputStream input;
	private boolean blocking;
	private BufferedImage image;

	protected JimiReader(JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream input) throws JimiException {
		this.decoderFactory = decoderFactory;
		this.input = input;
	}

	public void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	/** The decoded image, read on first use. */
	public BufferedImage getBufferedImage() throws JimiException {
		if (image == null) image = decoderFactory.createDecoder().decode(input);
		return image;
	}

	/** The producer of the decoded image, or null if it cannot be decoded. */
	public ImageProducer getImageProducer() {
		try {
			return getBufferedImage().getSource();
		} catch (JimiException e) {
			return null;
		}
	}
}
