/*
 * Pairs a text label with an AnglePanel dial and lays both out in one GridBag row or column of a
 * caller's panel. Changes made on the dial reach the constructor's change listener, which calls
 * fireListener, and that sends a fresh ChangeEvent with this widget as source to every registered
 * listener. Reads and writes of angle and displacement pass straight through to the AnglePanel.
 */
package com.t4l.editor.widgets;

import com.t4l.swing.AnglePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AngularWidget implements Widgets {
  /**
   * Holds the objects passed to addListener; fireListener casts each one to ChangeListener, so
   * adding anything else throws ClassCastException when the dial changes.
   */
  Vector listeners = new Vector();
  int type;
  
  String label;
  JLabel jlabel;
  AnglePanel anglePanel;
  
  public AngularWidget(String label, float angle) {
    this.label = label;
    this.jlabel = new JLabel(label);
    anglePanel = new AnglePanel(true);
    anglePanel.setPaintingTicks(false);
    setAngle(angle);
    anglePanel.addChangeListener(new ChangeListener() { 
      public void stateChanged(ChangeEvent event) {
        fireListener(anglePanel);
      }
    });
  }
  
  public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
    // The clone keeps the caller's settings, with its own copy of the Insets, so the fields
    // changed below can be put back; gridx and gridy are not restored, which leaves c on the
    // dial's cell. For example, getPanel passes (0,0) with orientation 1, which puts the label at
    // (0,1) and the dial at (1,1).
    GridBagConstraints cln = (GridBagConstraints)c.clone();
    if (orientation == 0) {
      c.gridx++;
      c.gridy = 0;
    } else {
      c.gridx = 0;
      c.gridy++;
    } 
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1;
    c.gridheight = 1;
    c.weightx = 0.0D;
    c.weighty = 0.0D;
    c.anchor = GridBagConstraints.WEST;
    panel.add(jlabel, c);
    c.insets.left = 6;
    c.anchor = GridBagConstraints.WEST; 
    c.weightx = 1.0D;
    c.gridx ++;
    panel.add(anglePanel, c);
    c.insets = cln.insets;
    c.fill = cln.fill;
    c.gridwidth = cln.gridwidth;
    c.gridheight = cln.gridheight;
    c.weightx = cln.weightx;
    c.weighty = cln.weighty;
    c.anchor = cln.anchor;
    cln = null;
  }
  
  /**
   * Simple utility function that returns a solo panel
   * with a widget in it.
   */
  public JPanel getPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.gridwidth = 1;
    c.gridheight = 1;
    addToPanel(panel,c,1);
    return panel;
  }
  
  public void addListener(Object listener) {
    listeners.add(listener);
  }

  public void removeListener(Object listener) {
    if (listeners == null) return;
    listeners.remove(listener);
  }

  public void fireListener(Object event) {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ((ChangeListener)listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
    }
  }
  
  public void setVisible(boolean visible) {
    jlabel.setVisible(visible);
    anglePanel.setVisible(visible);
  }
  
  public void setAngle(float angle) {
    anglePanel.setAngle(angle);
  }
  
  public float getAngle() {
    return anglePanel.getAngle();
  }
  
  public void setDisplacement(float displacement) {
    anglePanel.setDisplacement(displacement);
  }
  
  public float getDisplacement() {
    return anglePanel.getDisplacement();
  }

}
