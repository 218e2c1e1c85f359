/*
 * Stand-in for Jimi's com.sun.jimi.core.decoder.bmp.BMPDecoderFactory.
 */
package com.sun.jimi.core.decoder.bmp;

import com.sun.jimi.core.JimiDecoder;
import com.sun.jimi.core.JimiDecoderFactory;

public class BMPDecoderFactory implements JimiDecoderFactory {
	public JimiDecoder createDecoder() {
		return new BMPDecoder();
	}
}
