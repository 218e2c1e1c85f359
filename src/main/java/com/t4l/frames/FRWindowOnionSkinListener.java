/*
 * Repaints the canvas panel of the onion skin panel's window whenever an action event reaches this
 * listener.
 */
package com.t4l.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FRWindowOnionSkinListener implements ActionListener {
  final FRWindow.OnionSkinPanel panel;
  
  FRWindowOnionSkinListener(FRWindow.OnionSkinPanel panel){
    this.panel = panel;
  }

  public void actionPerformed(ActionEvent e) {
      panel.window.vcp.repaint();
    }

}
