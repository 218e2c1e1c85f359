/*
 * Stand-in for Jimi's com.sun.jimi.core.util.ProgressListener: told how far the
 * writing of an image has come.
 */
package com.sun.jimi.core.util;

public interface ProgressListener {
	void setStarted();

	/** progress in percent */
	void setProgressLevel(int progress);

	void setFinished();

	void setAbort();

	void setAbort(String reason);
}
