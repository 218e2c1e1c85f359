/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiException: an image could not be read
 * or written.
 */
package com.sun.jimi.core;

public class JimiException extends Exception {
	private static final long serialVersionUID = 1L;

	public JimiException(String message) {
		super(message);
	}

	public JimiException(String message, Throwable cause) {
		super(message, cause);
	}
}
