/*
 * Stand-in for Jimi's com.sun.jimi.core.Jimi: makes image writers by MIME type
 * (image/jpeg, image/bmp, image/pict), which write through javax.imageio.
 */
package com.sun.jimi.core;

import java.io.OutputStream;

public class Jimi {
	private Jimi() {
	}

	public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException {
		String t = mimeType.toLowerCase();
		if (t.equals("image/jpeg") || t.equals("image/jpg")) return new JimiWriter("jpeg");
		if (t.equals("image/bmp")) return new JimiWriter("bmp");
		if (t.equals("image/pict")) return new JimiWriter("pict");
		throw new JimiException("No writer for " + mimeType);
	}
}
