package com.t4l.window;

import com.t4l.doc.DocumentEditor;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Runnable, in the package of its container class, used to notify the
 * document frame that it should move to foreground status.
 */
final class SelectionRunnable implements Runnable
{
  final MenuItemActionListener outer;
  private final ActionEvent event;

  SelectionRunnable(MenuItemActionListener o, ActionEvent e)
  {
    this.outer = o;
    this.event = e;
  }

  public void run()
  {
    synchronized(WindowMenu.synchronizationLock)
    {
      // Set so the setSelected calls below do not trigger another selection through
      // MenuItemActionListener.
      WindowMenu.adjusting = true;

      // Only MenuItemActionListener creates this runnable, and that listener is attached only to
      // summon items.
      SummonJMenuItem s = (SummonJMenuItem) event.getSource();

      // turn on the one selected item, turn off the other selected items
      if (!s.isSelected()) s.setSelected(true);

      // in a JMenu
      else if (s.getParent() instanceof JMenu)
      {
        JMenu menu = (JMenu) s.getParent();
        for (int i = 0; i < menu.getItemCount(); i++)
        {
          Object obj = menu.getItem(i);
          if (obj instanceof SummonJMenuItem && obj != s)
            ((SummonJMenuItem)obj).setSelected(false);
        }
      }

      // or a popup menu
      else if (s.getParent() instanceof JPopupMenu)
      {
        JPopupMenu menu = (JPopupMenu) s.getParent();
        for (int i = 0; i < menu.getComponentCount(); i++)
        {
          Object obj = menu.getComponent(i);
          if (obj instanceof SummonJMenuItem && obj != s)
            ((SummonJMenuItem)obj).setSelected(false);
        }
      }

      Frame frame = s.getFrame();
      DocumentEditor docEditor = s.getDocumentEditor();

      // An item without a frame, the empty-list placeholder, changes only its selection state.
      if (frame != null)
      {
        // The frame is raised from a separate thread, so this runnable returns without waiting for
        // FocusThread's delay.
        Thread t = new FocusThread(this, frame, docEditor);
        t.start();
      }
      WindowMenu.adjusting = false;
    }
  }

}
