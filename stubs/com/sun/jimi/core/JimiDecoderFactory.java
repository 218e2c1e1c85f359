/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiDecoderFactory: makes the decoders of
 * one image format.
 */
package com.sun.jimi.core;

public interface JimiDecoderFactory {
	JimiDecoder createDecoder();
}
