package com.t4l.frames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FRWindow$23 implements ActionListener {
  final FRWindow.OnionSkinPanel panel;
  
  FRWindow$23(FRWindow.OnionSkinPanel panel){
    this.panel = panel;
  }

  public void actionPerformed(ActionEvent e) {
      // Onion-skin setting changes only need the canvas redrawn.
      panel.window.vcp.repaint();
    }

}
