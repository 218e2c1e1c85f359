/*
 * Stand-in for QuickTime for Java's quicktime.QTSession: opening a session always
 * succeeds; the session is counted so that open() and close() pair up.
 */
package quicktime;

public final class QTSession {
	/** The version this stand-in reports: 7.0, with the major number in the top byte. */
	private static final int VERSION = 0x07000000;

	private static int openCount;
	private static boolean vrInitialized;

	private QTSession() {
	}

	/**
	 * Always succeeds here; QuickTime for Java throws when QuickTime is missing.
	 */
	public static synchronized void open() throws QTException {
		openCount++;
	}

	public static synchronized void close() {
		if (openCount > 0) openCount--;
	}

	public static synchronized boolean isInitialized() {
		return openCount > 0;
	}

	public static int getQTVersion() {
		return VERSION;
	}

	public static int getMajorVersion() {
		return VERSION >>> 24;
	}

	public static synchronized void initializeVR() throws QTException {
		vrInitialized = true;
	}

	public static synchronized boolean isVRInitialized() {
		return vrInitialized;
	}
}
