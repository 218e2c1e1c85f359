/*
 * Builds a debugging menu that adds itself to a menu bar only while Debugger reports debugging
 * mode, and removes itself otherwise. It creates one checkbox item for each Debugger field whose
 * name ends in "_MASK". Each item turns its bit in the Debugger mask on or off. Every Debugger
 * change notification calls syncWithDebugger. That call shows or hides the menu and resets each
 * checkbox from the current mask. The "Remove This Menu" item turns debugging off, and the same
 * notification then takes the menu off the bar.
 */
package com.t4l.debug;

import com.t4l.io.MiscIO;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Field;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DebugMenu extends JMenu {
  /**
   * Registered with Debugger in the constructor, so every debugging or mask change resyncs this
   * menu.
   */
  class DebuggerListener implements ChangeListener {
    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
      syncWithDebugger();
    }
  }

  JMenuItem exitItem = new JMenuItem("Remove This Menu");
  JMenuBar menuBar;
  ActionListener actionListener = new ActionListener() {

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
      Object src = e.getSource();
      // Turning debugging off fires the Debugger listeners, and syncWithDebugger then removes this
      // menu from its bar.
      if (src == exitItem) {
        Debugger.setDebugging(false);
      }
    }
  };

  public DebugMenu(JMenuBar theMenuBar) {
    // The title is three spaces rather than text.
    super("   ");
    menuBar = theMenuBar;
    Debugger.addChangeListener(new DebuggerListener());
    Class debuggerCls = Debugger.class;
    // One menu item for every *_MASK constant declared in Debugger
    Field[] fields = debuggerCls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      // Reflection picks up every field with a matching name. A new mask constant added to
      // Debugger therefore gets its own menu item without any change here.
      if (fields[i].getName().endsWith("_MASK")) {
        try {
          // An item whose field value cannot be read throws IllegalAccessException and is left out
          // of the menu.
          add(new DebugMenuItem(this, fields[i]));
        } catch (IllegalAccessException e) {
        }
      }
    }
    addSeparator();
    add(exitItem);
    syncWithDebugger();
    exitItem.addActionListener(actionListener);
  }

  static class DebugMenuItem extends BetterCheckBoxMenuItem {

    long myMask;
    final DebugMenu debugMenu;

    public DebugMenuItem(DebugMenu theDebugMenu, Field theField) throws IllegalAccessException {
      super(parseName(theField.getName()));
      debugMenu = theDebugMenu;
      // Passing null works because the mask fields are static.
      myMask = theField.getLong(null);
      addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // Debugger.setMask returns at once when the bit already matches the state, so resyncing
          // a checkbox to the current mask changes nothing.
          Debugger.setMask(myMask, getState());
        }
      });
    }

    private void syncWithDebugger() {
      setState(Debugger.getMask(myMask));
    }
  }

  /**
   * Each word gets an upper-case first letter and lower-case remaining letters, and spaces start a
   * new word. For example, "ZIP MASK" becomes "Zip Mask".
   */
  private static String parseName(String name) {
    name = MiscIO.replaceText(name, "_", " ");
    boolean begin = true;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c == ' ') {
        begin = true;
      }
      else {
        if (begin)
          c = Character.toUpperCase(c);
        else
          c = Character.toLowerCase(c);
        name = name.substring(0, i) + c + name.substring(i + 1);
        begin = false;
      }
    }
    return name;
  }

  private void syncWithDebugger() {
    if (Debugger.isDebugging()) {
      // contains is checked first so the menu is never added to the bar twice.
      if (!contains(menuBar, this)) menuBar.add(this);
    }
    else {
      if (contains(menuBar, this)) menuBar.remove(this);
    }
    // Only DebugMenuItem children are resynced. The separator and the exit item are skipped.
    for (int i = 0; i < getComponentCount(); i++) {
      Component comp = getComponent(i);
      if (comp instanceof DebugMenuItem) {
        ((DebugMenuItem)comp).syncWithDebugger();
      }
    }
  }

  /**
   * Compares by identity against each top-level component of the bar.
   */
  private static boolean contains(JMenuBar theMenuBar, JMenu theMenu) {
    Component[] components = theMenuBar.getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i] == theMenu) return true;
    }
    return false;
  }
}
