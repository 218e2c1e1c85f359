/*
 * Action that hands each event to an ActionListener assigned after construction, which ActionList
 * sets on every action it makes; with no listener set it prints a notice to standard output and
 * does nothing else.
 */
package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

class DefaultAction extends AbstractAction {
  ActionListener actionListener;

  public DefaultAction() {
    super();
  }

  public DefaultAction(String name) {
    super(name);
  }

  public DefaultAction(String name, Icon icon) {
    super(name, icon);
  }

  public void setActionListener(ActionListener l) {
    actionListener = l;
  }

  public void actionPerformed(ActionEvent e) {
    if (actionListener != null) {
      actionListener.actionPerformed(e);
    } else {
      System.out.println("The action \"" + getValue(Action.NAME)
              + "\" was selected, but no ActionListener was assigned to interpret this action.");
    }
  }

  /**
   * Shows the short description, falling back to the action name when none is stored; either may
   * be null.
   */
  public String toString() {
    String s = (String) getValue(Action.SHORT_DESCRIPTION);

    if (s == null) {
      s = (String) getValue(Action.NAME);
    }

    return s;
  }
}
