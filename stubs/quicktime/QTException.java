/*
 * Stand-in for QuickTime for Java's quicktime.QTException: an exception that
 * carries a QuickTime error code.
 */
package quicktime;

public class QTException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public QTException(String message) {
		this(message, 0);
	}

	public QTException(int errorCode) {
		this(errorCodeToString(errorCode), errorCode);
	}

	public QTException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int errorCode() {
		return errorCode;
	}

	public String errorCodeToString() {
		return errorCodeToString(errorCode);
	}

	/** Names the few error codes that this stand-in raises or its callers test. */
	public static String errorCodeToString(int code) {
		switch (code) {
		case 0: return "noErr";
		case -43: return "fnfErr";
		case -47: return "fBsyErr";
		case -50: return "paramErr";
		case -61: return "wrPermErr";
		case -128: return "userCanceledErr";
		case -2009: return "invalidDuration";
		default: return "error " + code;
		}
	}
}
