package com.t4l;

/**
* An error whose message is written for the user, and can be shown
* to him as it is.
*/

public class UserFriendlyException extends RuntimeException
{
	/**
	 * Shown to the user as it is, so word it for them.
	 */
	public UserFriendlyException(String message)
	{ super(message); }
}
