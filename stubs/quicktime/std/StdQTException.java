/*
 * Stand-in for QuickTime for Java's quicktime.std.StdQTException: the error of a
 * standard QuickTime call.
 */
package quicktime.std;

import quicktime.QTException;

public class StdQTException extends QTException {
	private static final long serialVersionUID = 1L;

	public StdQTException(String message, int errorCode) {
		super(message, errorCode);
	}
}
