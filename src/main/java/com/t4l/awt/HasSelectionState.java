package com.t4l.awt;

/**
 *  Interface for objects with an inner selection (such as selected text) that
 * should survive a change made to them.  The state is opaque to callers:
 * they only hand back what <code>getSelectionState()</code> returned.
 */
public interface HasSelectionState
{
  /**
   * This is read before a change and handed back to setSelectionState after it.
   */
  public Object getSelectionState();

  public void setSelectionState(Object state);
}
