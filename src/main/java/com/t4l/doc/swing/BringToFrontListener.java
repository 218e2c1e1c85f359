/*
 * Whenever a window it is registered on becomes active, this listener calls toFront() on the held
 * dialog.
 */
package com.t4l.doc.swing;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class BringToFrontListener extends WindowAdapter {
   final FakeModalDialog dialog;
   
   BringToFrontListener(FakeModalDialog dialog) {
     this.dialog = dialog;
   }

   public void windowActivated(WindowEvent e) {
     dialog.toFront();
   }
   
 }
