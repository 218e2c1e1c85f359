package com.t4l;

/**
* The user cancelled an operation (closed a dialog, pressed "Cancel", etc.).
* This is not really an error: callers usually just stop what they were doing.
*/

public class UserCancelledException extends RuntimeException
{
	/**
	 * No message: the type alone says the user cancelled.
	 */
	public UserCancelledException()
	{ super(); }

	public UserCancelledException(String explanation)
	{ super(explanation); }
}
