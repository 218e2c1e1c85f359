package com.t4l.error;

/** An object that wants to interpret a Throwable.
 *  objects that implement this interface may be added to and removed from
 *  the ErrorManager */
public interface ErrorHandler {

	/** hook to handle Exceptions.
	 *  @return true if the Throwable was handled, false otherwise. */
	public boolean handleThrowable(Throwable t);

}
