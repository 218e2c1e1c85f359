/*
 * Asks for an animation project file on its own thread and opens it in the window; a null choice
 * ends the thread by throwing UserCancelledException instead.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;

import java.io.File;

final class FRWindowOpenThread extends Thread {
  final FRWindow window;
  
  FRWindowOpenThread(FRWindow window){
    this.window = window;
  }

  public void run() {
    File file = MiscIO.openFileDialog(null, window, Tech4Learning.FR_VBD_FILEFILTER,
                                      FRWindow.strings.get("FRFiles"));
    if (file == null) throw new UserCancelledException();

    window.open(file);
  }

}
