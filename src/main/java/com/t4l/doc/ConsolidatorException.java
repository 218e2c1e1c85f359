package com.t4l.doc;

/**
 * Thrown by the JVMConsolidator when the program listening on its port
 * is not a running instance of the same application for the same user.
 */
public class ConsolidatorException extends Exception {
	public ConsolidatorException(String msg) {
		super(msg);
	}
}
