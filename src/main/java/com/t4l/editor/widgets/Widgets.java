package com.t4l.editor.widgets;

import java.awt.GridBagConstraints;

import javax.swing.JPanel;

/**
 * A labelled control that an editor lays out in its own panel.
 */
public interface Widgets {
  /**
   * Adds the label and the control to the panel. An orientation of 0 places the widget in the
   * next column, any other value in the next row.
   */
  public void addToPanel(JPanel panel, GridBagConstraints c, int orientation);

  /**
   * Returns a panel holding only this widget.
   */
  public JPanel getPanel();

  /**
   * Listeners are ChangeListeners, told whenever the value of the widget changes.
   */
  public void addListener(Object listener);

  /**
   * Takes away a listener that was given to addListener.
   */
  public void removeListener(Object listener);

  /**
   * Passes the event to the listeners added with addListener.
   */
  public void fireListener(Object event);

  public void setVisible(boolean visible);
}
