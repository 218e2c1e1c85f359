/*
 * Builds per-frame Window menus and keeps their window and document entries in step with the
 * application's frames. createJMenu adds a minimize item, next and previous tab items for tabbed
 * application frames, and a separator, then fills the entries and stores the menu. Window events,
 * document manager changes and list data events all call updateMenus, which runs updateMenu for
 * every stored menu on the Swing event thread. updateMenu rebuilds the trailing SummonJMenuItem
 * entries, reusing existing items, with one entry per titled visible frame or one per document
 * editor of a frame that has a document manager. All shared state is static and guarded by
 * synchronizationLock, and the adjusting flag makes MenuItemActionListener ignore actions while
 * entries are being reshuffled.
 */
package com.t4l.window;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.MutableDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.WatchableWeakStack;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Support class used to generate the Windows menu.
 */
public class WindowMenu
{
  /**
   * Determines if the current operating system is Mac OS.
   */
  public static final boolean usingMac =
    System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

  /**
   * Every menu returned by createJMenu is added here; updateMenusRunnable skips any slot that
   * reads back as null.
   */
  private static Vector menus = new WatchableWeakStack();

  /**
   * String to display as the windows menu's title.
   */
  public static String windowMenuTitle =
    WindowManager.getStrings().get("WindowMenu.Menu");

  /**
   * String to display as the "minimize" menu option.
   */
  public static String minimizeString =
    WindowManager.getStrings().get("WindowMenu.MinimizeMenuOption");

  /**
   * String to display as the "next tab" menu option.
   */
  public static String nextTabString =
    WindowManager.getStrings().get("WindowMenu.NextTab");

  /**
   * String to display as the "previous tab" menu option.
   */
  public static String prevTabString =
    WindowManager.getStrings().get("WindowMenu.PrevTab");

  /**
   * String which defines the shortcut combination for the next tab.
   *
   * <p>The first character is the shortcut key; it is combined with
   * the menu shortcut mask and shift.</p>
   */
  public static String nextTabShortcut = ".-shift";

  /**
   * String which defines the shortcut combination for the previous tab.
   *
   * <p>The first character is the shortcut key; it is combined with
   * the menu shortcut mask and shift.</p>
   */
  public static String prevTabShortcut = ",-shift";

  /**
   * String to display as the "cycle through windows" menu option.
   */
  public static String cycleThroughWindowsString =
    WindowManager.getStrings().get("WindowMenu.CycleString");

  /**
   * Shortcut character, if any, for the default minimize shortcut.
   */
  public static char minimizeShortcutChar = 'M';

  /**
   * Shortcut character, if any, for the "cycle through windows" option.
   * A value of 0 means no shortcut.
   */
  public static char cycleThroughWindowsChar = (char) 0;

  /**
   * String to display as the "no windows" menu option.
   */
  public static String noWindowsString =
    WindowManager.getStrings().get("WindowMenu.NoWindows");

  /**
   * String to display as the "no documents" menu option.
   */
  public static String noDocumentsString =
    WindowManager.getStrings().get("WindowMenu.NoDocuments");

  /**
   * Synchronization lock shared by any and all such queries.
   */
  static Object synchronizationLock = new Object();

  /**
   * Platform-specific menu shortcut mask.
   */
  public static final int menuShortcutMask =
    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

  /**
   * Client property key used to determine if the source
   * object is linked with the next or previous tab.
   */
  private static String TAB_ITEM_KEY = "tab item";

  /**
   * These four listeners are created once in initialize and shared by every menu; each resolves
   * its frame from the event source through getFrame, which relies on the FRAME_KEY client
   * property set on the items.
   */
  private static ActionListener minimizeListener;
  private static ActionListener cycleListener;
  private static ActionListener nextTabListener;
  private static ActionListener prevTabListener;

  /**
   * Set by updateMenu while it reorders summon items and by SelectionRunnable while it changes
   * selection; MenuItemActionListener returns immediately while it is true.
   */
  static boolean adjusting = false;

  /**
   * One MenuItemActionListener instance is attached to every SummonJMenuItem created here.
   */
  private static ActionListener actionListener;

  /**
   * Lazily builds the shared listeners; the initialized flag makes repeat calls return at once,
   * and both callers hold synchronizationLock, so the listeners are built at most once.
   */
  private static void initialize()
  {
    if (initialized)
      return;
    initialized = true;
    windowListener =
      new WindowAdapter()
         {
           // Recording the activated frame before the refresh lets updateMenu mark that frame's
           // entry, or its selected editor, as selected.
           public void windowActivated(WindowEvent e)
           {
             if (e.getSource() instanceof Frame)
               foremost = (Frame) e.getSource();
             WindowMenu.updateMenus();
           }

           public void windowOpened(WindowEvent e)
           {
             WindowMenu.updateMenus();
           }

           public void windowClosed(WindowEvent e)
           {
             WindowMenu.updateMenus();
           }

           public void windowDeactivated(WindowEvent e)
           {
             WindowMenu.updateMenus();
           }

         };

    // Iconifies the frame that owns the clicked item.
    minimizeListener =
      new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              synchronized(WindowMenu.synchronizationLock)
              {
                Frame frame = WindowMenu.getFrame(e.getSource());
                if (frame != null)
                  frame.setState(Frame.ICONIFIED);
              }
            }
          };

    // Sends the owning frame behind the other windows so another one comes forward.
    cycleListener =
      new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              synchronized(WindowMenu.synchronizationLock)
              {
                Frame frame = WindowMenu.getFrame(e.getSource());
                if (frame != null)
                  frame.toBack();
              }
            }
          };

    nextTabListener =
      new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              synchronized(WindowMenu.synchronizationLock)
              {
                Frame frame = WindowMenu.getFrame(e.getSource());
                DocumentManager docManager =
                  ((HasDocumentManager)frame).getDocumentManager();
                int index = docManager.getSelectedDocumentEditorIndex();
                // Wraps past the last editor: with 3 editors and index 2, (2 + 1) % 3 gives 0.
                index = (index + 1) % docManager.getDocumentEditorCount();
                docManager.setSelectedDocumentEditor(index);
              }
            }
          };

    prevTabListener =
      new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              synchronized(WindowMenu.synchronizationLock)
              {
                Frame frame = WindowMenu.getFrame(e.getSource());
                DocumentManager docManager =
                  ((HasDocumentManager)frame).getDocumentManager();
                int index = docManager.getSelectedDocumentEditorIndex();
                // Adding the count keeps the operand non-negative, so with 3 editors and index 0
                // the result is (0 - 1 + 3) % 3 = 2 rather than -1.
                index =
                  (index - 1 + docManager.getDocumentEditorCount())
                      % docManager.getDocumentEditorCount();
                docManager.setSelectedDocumentEditor(index);
              }
            }
          };

    actionListener =
      new MenuItemActionListener();
  }

  private static boolean initialized = false;

  private static WindowListener windowListener;

  /**
   * Last frame reported by windowActivated; deactivation does not clear it, which is why
   * getForemost may be stale.
   */
  private static Frame foremost;

  /**
   * Gets the current foremost window.  Note that this may not be
   * the foremost window at the moment of the request.
   */
  public static Frame getForemost()
  {
    return foremost;
  }

  /**
   * Client property on menu items holding the frame they act on, read by getFrame and updateMenu.
   */
  private static String FRAME_KEY = "com.t4l.window.menu.key";

  /**
   * Attempts to get an associated frame for the specified object.
   *
   * @throws java.lang.NullPointerException
   *    if the argument is a component not attached to a frame
   * @throws java.lang.IllegalArgumentException
   *    if the argument could not be linked back to a frame
   */
  public static Frame getFrame(Object source)
  {
    // Resolution order is the object itself if it is a frame, then its FRAME_KEY property
    // (resolved again recursively), then its parent chain; a menu item from createJMenu returns
    // its stored frame at the second step.
    if (source instanceof Frame)
      return (Frame) source;

    if (source instanceof JComponent &&
        ((JComponent)source).getClientProperty(FRAME_KEY) != null)
      return getFrame(((JComponent)source).getClientProperty(FRAME_KEY));

    if (source instanceof Component)
    {
      // A component whose parent chain ends before reaching a frame, with no FRAME_KEY along the
      // way, ends here.
      if (((Component)source).getParent() == null)
        throw new NullPointerException(
          WindowManager.getStrings().get("WindowMenu.TabError1") +
          source.getClass().getName() +
          WindowManager.getStrings().get("WindowMenu.TabError2"));

      return getFrame(((Component)source).getParent());
    }

    throw new IllegalArgumentException(
      WindowManager.getStrings().get("WindowMenu.FrameError1") +
      source.getClass().getName() +
      WindowManager.getStrings().get("WindowMenu.FrameError2"));
  }

  /**
   * Creates a Windows menu for the current application.
   */
  public static JMenu createJMenu(Frame frame)
  {
    // Building the menu under the lock keeps it from interleaving with a concurrent updateMenu
    // over the shared menus vector.
    synchronized(synchronizationLock)
    {
      initialize();
      // Each frame passed in gets the shared window listener, so its activation, opening, closing
      // and deactivation refresh every menu.
      frame.addWindowListener(windowListener);
      JMenu menu = new JMenu(windowMenuTitle);
      JMenuItem item = new JMenuItem(minimizeString);
      // A shortcut character of 0 means the minimize item gets no accelerator and no mnemonic; the
      // mnemonic is set only when not on Mac OS.
      if (minimizeShortcutChar != 0)
      {
        item.setAccelerator(
          KeyStroke.getKeyStroke(
            minimizeShortcutChar, menuShortcutMask));
        if (!usingMac)
          item.setMnemonic(minimizeShortcutChar);
      }
      item.addActionListener(minimizeListener);
      item.putClientProperty(FRAME_KEY, frame);
      menu.add(item);

      // Tab navigation items appear only for ApplicationFrame instances that report tabbed
      // document support.
      if (frame instanceof ApplicationFrame &&
          ((ApplicationFrame)frame).supportsTabbedDocuments())
      {
        menu.addSeparator();

        item = new JMenuItem(nextTabString);
        // Only the first character is the key: for ".-shift" the key is '.', combined with the
        // platform shortcut mask.
        char nextTabChar = nextTabShortcut.charAt(0);
        if (nextTabChar != 0)
        {
          int extraModifier = 0;
          // Any string longer than zero adds the shift modifier; the text after the key character
          // is not otherwise read.
          if (nextTabShortcut.length() > 0)
            extraModifier = java.awt.event.InputEvent.SHIFT_MASK;
          item.setAccelerator(
            KeyStroke.getKeyStroke(nextTabChar, menuShortcutMask + extraModifier));
        }
        // This marker is how updateMenu finds the tab items to enable or disable.
        item.putClientProperty(TAB_ITEM_KEY, "true");
        item.putClientProperty(FRAME_KEY, frame);
        item.addActionListener(nextTabListener);
        menu.add(item);

        item = new JMenuItem(prevTabString);
        char prevTabChar = prevTabShortcut.charAt(0);
        if (prevTabChar != 0)
        {
          int extraModifier = 0;
          if (nextTabShortcut.length() > 0)
            extraModifier = java.awt.event.InputEvent.SHIFT_MASK;
          item.setAccelerator(
            KeyStroke.getKeyStroke(prevTabChar, menuShortcutMask + extraModifier));
        }
        item.putClientProperty(TAB_ITEM_KEY, "true");
        item.putClientProperty(FRAME_KEY, frame);
        item.addActionListener(prevTabListener);
        menu.add(item);
      }

      // The separator divides the fixed items from the window entries, which updateMenu always
      // appends at the end.
      menu.addSeparator();
      // The menu is filled once here before being stored, so it is complete when first returned.
      updateMenu(menu);
      menus.add(menu);
      return menu;
    }
  }

  /**
   * Refreshes every stored menu in order while holding the lock.
   */
  private static Runnable updateMenusRunnable =
    new Runnable()
    {
      public void run()
      {
        synchronized(synchronizationLock)
        {
          for (int i = 0; i < menus.size(); i++)
          {
            Object obj = menus.get(i);
            if (obj == null) continue;
            updateMenu((JMenu)obj);
          }
        }
      }
    };

  /**
   * Updates all the menus of all active windows.
   * This code is safe to call from any thread at any time.
   */
  public static void updateMenus()
  {
    // Off the event thread the refresh is queued for later; on it the refresh runs immediately
    // before returning.
    if (!SwingUtilities.isEventDispatchThread())
      SwingUtilities.invokeLater(updateMenusRunnable);
    else
      updateMenusRunnable.run();
  }

  /**
   * Registered on each visible frame's document manager so editor changes refresh every menu.
   */
  private static ChangeListener docManagerChangeListener =
    new ChangeListener()
      {
        public void stateChanged(ChangeEvent e)
        {
          updateMenus();
        }
      };

  /**
   * Additions, removals and content changes in a mutable document manager all trigger the same
   * refresh.
   */
  private static ListDataListener listDataListener =
    new ListDataListener()
    {
      public void contentsChanged(ListDataEvent e)
      {
        updateMenus();
      }

      public void intervalAdded(ListDataEvent e)
      {
        contentsChanged(e);
      }

      public void intervalRemoved(ListDataEvent e)
      {
        contentsChanged(e);
      }
    };

  /**
   * Document managers that already carry the change and list listeners, so each registration
   * happens only once per manager.
   */
  private static Vector managersListenersHaveBeenAddedTo = new Vector();

  private static void updateMenu(JMenu menu)
  {
    synchronized(synchronizationLock)
    {
      initialize();

      // Tab items are enabled only when their frame's manager has more than one editor; with
      // exactly one editor they are disabled.
      for (int i = 0; i < menu.getItemCount(); i++)
      {
        Object obj = menu.getItem(i);
        if (!(obj instanceof JMenuItem) ||
            ((JMenuItem)obj).getClientProperty(TAB_ITEM_KEY) == null)
          continue;

        Frame frame = (Frame) ((JMenuItem)obj).getClientProperty(FRAME_KEY);
        DocumentManager docManager =
          ((HasDocumentManager)frame).getDocumentManager();
        boolean multiple = docManager.getDocumentEditorCount() > 1;
        ((JMenuItem)obj).setEnabled(multiple);
      }

      // Copied into an Object array so slots can later hold a DocumentManager or null in place of
      // the frame.
      Frame[] frames = Frame.getFrames();
      Object[] elements = new Object[frames.length];
      System.arraycopy(frames, 0, elements, 0, frames.length);

      int elementCtr = 0;
      for (int i = 0; i < elements.length; i++)
      {
        // Checked before the visibility test, so a disposed frame's manager leaves the registry
        // even though the frame itself is then skipped.
        if (elements[i] instanceof HasDocumentManager &&
            !((Frame)elements[i]).isDisplayable())
          managersListenersHaveBeenAddedTo.remove(
            ((HasDocumentManager)elements[i]).getDocumentManager());

        // Visible document frames add one entry per editor; any other frame that is hidden or has
        // a null or blank title is dropped, and the rest count as one entry each. Two untitled
        // visible frames and a hidden document frame give a count of 0.
        if (elements[i] instanceof HasDocumentManager &&
            ((Frame)elements[i]).isVisible())
        {
          DocumentManager docManager =
            ((HasDocumentManager)elements[i]).getDocumentManager();

          if (docManager != null)
          {
            // Listeners are attached to each manager only once; entries are dropped from the
            // vector once their frame is disposed, so closed managers are not kept.
            if (!managersListenersHaveBeenAddedTo.contains(docManager))
            {
              docManager.addChangeListener(docManagerChangeListener);
              managersListenersHaveBeenAddedTo.add(docManager);
              if (docManager instanceof MutableDocumentManager)
                ((MutableDocumentManager)docManager).addListDataListener(
                  listDataListener);
            }

            // The slot now holds the manager, telling the second pass to list that manager's
            // editors rather than the frame.
            elements[i] = docManager;
            elementCtr += docManager.getDocumentEditorCount();
          }
        }
        else if (!((Frame)elements[i]).isVisible() ||
              ((Frame)elements[i]).getTitle() == null ||
              ((Frame)elements[i]).getTitle().trim().length() == 0)
          elements[i] = null;
        else
          elementCtr++;
      }

      // With nothing to list, the first SummonJMenuItem is kept, cleared and deselected, and later
      // ones are removed; ctr is not advanced after a removal because the following items shift
      // down.
      if (elementCtr == 0)
      {
        boolean hit = false;
        int ctr = 0;
        while (ctr < menu.getItemCount())
        {
          Object obj = menu.getItem(ctr);
          if (obj instanceof SummonJMenuItem)
          {
            if (hit)
            {
              menu.remove(ctr);
            }
            else
            {
              hit = true;
              ((SummonJMenuItem)obj).setFrame(null);
              ((SummonJMenuItem)obj).setSelected(false);
              ctr++;
            }
          }
          else
          {
            ctr++;
          }
        }

        if (!hit)
        {
          // Reached when the menu has no summon item at all, for example when createJMenu fills a
          // new menu while no frame qualifies.
          SummonJMenuItem j = new SummonJMenuItem(null);
          j.addActionListener(actionListener);
          menu.add(j);
        }

        return;
      }

      // For a document frame the foremost target becomes its selected editor, so the editor checks
      // below can match it; plain frames are compared as frames.
      Object foremost = getForemost();
      if (foremost instanceof HasDocumentManager)
      {
        DocumentManager docManager =
          ((HasDocumentManager)foremost).getDocumentManager();
        foremost = docManager.getSelectedDocumentEditor();
      }

      adjusting = true;

      int ctr = 0;
      elementCtr = 0;

      Vector menuItems = new Vector();
      // All summon items are pulled out, in their current order, into a pool for reuse; ctr
      // advances only past other items.
      while (ctr < menu.getItemCount())
      {
        Object obj = menu.getItem(ctr);
        if (obj instanceof SummonJMenuItem)
        {
          menuItems.add(obj);
          menu.remove(ctr);
        }
        else
        {
          ctr++;
        }
      }

      // ctr is advanced both by the inner skip over null slots and by the loop itself, so each
      // non-null slot is handled once.
      for (ctr = 0; ctr < elements.length; ctr++)
      {
        while (ctr < elements.length && elements[ctr] == null)
          ctr++;

        if (ctr >= elements.length) break;

        Object current = elements[ctr];
        if (current instanceof DocumentManager)
        {
          DocumentManager docManager = (DocumentManager) current;
          for (int i = 0; i < docManager.getDocumentEditorCount(); i++)
          {
            DocumentEditor e = docManager.getDocumentEditor(i);
            SummonJMenuItem item;
            // Pooled items are reused first; only when the pool is empty is a new item made and
            // given the shared listener. Items still left in the pool at the end are not added
            // back.
            if (menuItems.size() > 0)
              item = (SummonJMenuItem) menuItems.remove(0);
            else
            {
              item = new SummonJMenuItem();
              item.addActionListener(actionListener);
            }
            item.setDocumentEditor(e);
            // Only the editor that matches the foremost target is shown as selected.
            item.setSelected(e == foremost);
            menu.add(item);
          }
        }
        else if (current instanceof Frame)
        {
          SummonJMenuItem item;
          if (menuItems.size() > 0)
            item = (SummonJMenuItem) menuItems.remove(0);
          else
          {
            item = new SummonJMenuItem();
            item.addActionListener(actionListener);
          }
          item.setFrame((Frame)current);
          // A plain frame entry is selected only when that frame is the foremost one.
          item.setSelected(current == foremost);
          menu.add(item);
        }
      }

      // Reached only on the rebuild path; the early return for an empty list never sets the flag.
      adjusting = false;
    }
  }

}
