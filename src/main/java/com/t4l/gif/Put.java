package com.t4l.gif;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in the little-endian order GIF files use.
 */
class Put {
	/** Writes the low 16 bits of the value, low byte first. */
	static void leShort(int i, OutputStream os) throws IOException {
		// Only the low 16 bits are kept: 300 (0x012C) is written as 0x2C, then 0x01.
		os.write(i & 0xff);
		os.write((i >> 8) & 0xff);
	}
}
