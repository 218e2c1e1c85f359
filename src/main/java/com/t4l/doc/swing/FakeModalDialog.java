/*
 * A non-modal dialog that imitates a modal one. While it is shown, it blocks its owner frame with
 * the default cursor, disables the frame's menu bar, and registers a listener on the frame that
 * pulls the dialog back in front whenever the frame is activated. setVisible(false) undoes all
 * three.
 */
package com.t4l.doc.swing;

import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

public class FakeModalDialog extends JDialog
 {

   Cursor defaultCursor = Cursor.getDefaultCursor();
   ApplicationFrame frame;
   
   public FakeModalDialog(ApplicationFrame owner) throws HeadlessException {
      super(owner, false);
      initialize(owner);
   }

   public FakeModalDialog(ApplicationFrame owner, String title) throws HeadlessException {
      super(owner, title, false);
      initialize(owner);
   }
    
   private void initialize(ApplicationFrame owner) {
      this.frame = owner;
   }

    
  /**
   * This is one shared instance, so removeWindowListener can find the exact object that was added.
   */
  WindowListener puller = new BringToFrontListener(this);
  public void setVisible(boolean visible) {
     // The early return keeps block/unBlock and the listener add/remove paired, so a repeated call
     // never registers puller twice.
     if (visible == isVisible()) return;
     if (visible) {
        frame.block(defaultCursor);
        frame.getJMenuBar().setEnabled(false);
        frame.addWindowListener(puller);
     }
     else {
        frame.unBlock();
        frame.getJMenuBar().setEnabled(true);
        frame.removeWindowListener(puller);
     }
     super.setVisible(visible);
  }
  public void show() {
    if (isVisible()) return;
    frame.block(defaultCursor);
    frame.getJMenuBar().setEnabled(false);
    frame.addWindowListener(puller);
    super.show();
  }
  public void hide() {
    if (!frame.isVisible()) return;
    frame.unBlock();
    frame.getJMenuBar().setEnabled(true);
    frame.removeWindowListener(puller);
    super.hide();
  } 
   
 }
