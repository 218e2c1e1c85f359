/*
 * Stand-in for QuickTime for Java's quicktime.QTNullPointerException: raised when
 * a QuickTime call meets an object it cannot use.
 */
package quicktime;

public class QTNullPointerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QTNullPointerException(String message) {
		super(message);
	}
}
