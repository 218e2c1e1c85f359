/*
 * Stand-in for Jimi's com.sun.jimi.core.decoder.pict.PICTDecoderFactory.
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.JimiDecoder;
import com.sun.jimi.core.JimiDecoderFactory;

public class PICTDecoderFactory implements JimiDecoderFactory {
	public JimiDecoder createDecoder() {
		return new PICTDecoder();
	}
}
