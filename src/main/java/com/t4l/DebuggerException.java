package com.t4l;

/**
* An exception that only matters while debugging: error handlers swallow it
* and the error filter doesn't print it.
*/

public class DebuggerException extends RuntimeException
{
	/**
	 * Carries no message: the type alone tells handlers to ignore it.
	 */
	public DebuggerException()
	{ super(); }
}
