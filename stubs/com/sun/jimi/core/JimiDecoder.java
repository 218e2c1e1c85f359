/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiDecoder: decodes one image format.
 */
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.io.InputStream;

public interface JimiDecoder {
	BufferedImage decode(InputStream in) throws JimiException;
}
