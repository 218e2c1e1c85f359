/*
 * Menu item listener that ignores actions while WindowMenu is adjusting and otherwise queues a
 * SelectionRunnable for the clicked item on the Swing event thread.
 */
package com.t4l.window;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class MenuItemActionListener implements ActionListener
{
  public void actionPerformed(ActionEvent e)
  {
    if (WindowMenu.adjusting) return;
    Runnable runnable = new SelectionRunnable(this, e);
    try
    {
      SwingUtilities.invokeLater(runnable);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

}
