/*
 * Pastes into multiple frames on its own thread; if that throws, the error is logged to standard
 * error and a single paste is attempted instead.
 */
package com.t4l.frames;

import com.t4l.error.ErrorManager;

final class FRWindowPasteMultipleThread extends Thread {
  final FRWindow window;
  
  FRWindowPasteMultipleThread(FRWindow window){
    this.window = window;
  }

  public void run() {
    try {
      window.pasteMultiple();
    } catch (Exception e) {
      System.err.println("The following error occurred while attempting to paste into multiple frames:");
      ErrorManager.println(e);
      System.err.println("... attempting a normal paste operation instead.");
      window.pasteSingle();
    }
  }

}
