package com.t4l.window;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.HasDocumentManager;

import java.awt.Frame;

/**
 * Focus notification thread.  Waits briefly, then brings the frame
 * to the front and selects the given document editor, if any.
 */
final class FocusThread extends Thread
{
  final SelectionRunnable outer;
  private final Frame frame;
  private final DocumentEditor docEditor;

  FocusThread(SelectionRunnable o, Frame f, DocumentEditor editor)
  {
    this.outer = o;
    this.frame = f;
    this.docEditor = editor;
  }

  public void run()
  {
    long start = System.currentTimeMillis();
    // Waits at least 250 ms in total, with each sleep lasting at least 100 ms. After 200 ms it
    // sleeps max(100, 50) = 100, about 300 ms overall. On interruption it yields and keeps looping
    // until the time has passed.
    while (System.currentTimeMillis() - start < 250L)
      try
      {
        Thread.sleep(
          Math.max(100L, 250L - (System.currentTimeMillis() - start)));
      }
      catch (Exception e)
      {
        Thread.yield();
      }

    synchronized(WindowMenu.synchronizationLock)
    {
      frame.toFront();
      // A non-null editor assumes the frame implements HasDocumentManager.
      if (docEditor != null)
        ((HasDocumentManager)frame).getDocumentManager().setSelectedDocumentEditor(docEditor);
    }
  }
}
