package com.t4l.image;

import com.sun.jimi.core.util.ProgressListener;

/**
 * A toolkit that can report the progress of a write to a listener.
 */
public interface HasProgressListener {

	/**
	 * Sets the listener that the progress of writes is reported to.
	 */
	public void setProgressListener(ProgressListener listener);
}
