/*
 * When the window is deactivated, calls AudioEntryEditor.stopAll and then runs the window's
 * deselectText task, in that order.
 */
package com.t4l.frames;

import com.t4l.editor.AudioEntryEditor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FRWindowDeactivationListener extends WindowAdapter {
  final FRWindow window;
  
  FRWindowDeactivationListener(FRWindow window){
    this.window = window;
  }

  public void windowDeactivated(WindowEvent e) {
    AudioEntryEditor.stopAll();
    window.deselectText.run();
    
  }

}
