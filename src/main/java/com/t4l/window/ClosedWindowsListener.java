package com.t4l.window;

/**
 * Told when the last window of the application has closed.  If no listener is registered,
 * the WindowManager quits instead.
 */
public interface ClosedWindowsListener {
    /**
     * An implementation that wants the program to end must exit it itself.
     */
    public void windowsClosed();
}
