package com.t4l.event;

import javax.swing.event.ChangeListener;

/**
 * Listens to the progress of a long operation; the events it gets are
 * <code>ProgressEvent</code>s.  A listener may throw a
 * <code>UserCancelledException</code> to stop the operation.
 */
public interface ProgressListener extends ChangeListener
{
}
