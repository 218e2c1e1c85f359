package com.t4l;

/**
* Some specific behavior was expected, but can't be executed.
*/

public class TechnicalException extends RuntimeException
{
	/**
	 * An unchecked exception, so callers need not declare or catch it.
	 */
	public TechnicalException()
	{ super(); }

	public TechnicalException(String explanation, Throwable e)
	{ super(explanation, e); }

	public TechnicalException(String explanation)
	{ super(explanation); }

	public TechnicalException(Throwable e)
	{ super(e); }
}
