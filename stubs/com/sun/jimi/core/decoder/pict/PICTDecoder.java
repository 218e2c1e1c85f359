/*
 * Stand-in for Jimi's com.sun.jimi.core.decoder.pict.PICTDecoder: reads PICT
 * images through the javax.imageio PICT reader (TwelveMonkeys imageio-pict).
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.ImageIODecoder;

public class PICTDecoder extends ImageIODecoder {
	public PICTDecoder() {
		super("pict");
	}
}
