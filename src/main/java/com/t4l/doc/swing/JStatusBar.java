package com.t4l.doc.swing;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The strip along the bottom of an application frame; it is hidden until the frame
 * is told to show its status bar.
 */
public class JStatusBar extends JPanel {

   public JStatusBar() {
      // Items are left-aligned, with 3-pixel gaps beside them and 1 pixel above and below.
      super(new FlowLayout(FlowLayout.LEFT, 3, 1));
      setBorder(BorderFactory.createEtchedBorder());
      // Hidden until the frame is told to show its status bar.
      setVisible(false);
   }
}
