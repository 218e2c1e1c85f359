/*
 * On a double click brings the window's right-hand tabs to the first tab; clicks with any other
 * count are ignored.
 */
package com.t4l.frames;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class FRWindowCanvasDoubleClickListener extends MouseAdapter {
  final FRWindow window;
  
  FRWindowCanvasDoubleClickListener(FRWindow window){
    this.window = window;
  }

  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
      window.rightTabs.setSelectedIndex(0);
    }
  }

}
