/*
 * Shows a label and a pair of mutually exclusive radio buttons that stand for true and false,
 * worded by the type chosen at construction. Clicking either button runs a shared ActionListener
 * that calls fireListener, which sends a new ChangeEvent from this widget to each registered
 * listener. isSelected reads the state from the true button only, and addToPanel places the label
 * and a two-column button panel side by side in a GridBag layout.
 */
package com.t4l.editor.widgets;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BooleanWidget implements Widgets {
  /**
   * Type codes compared in the constructor; any other value falls through to the True/False
   * captions.
   */
  public static int YES_NO = 0;
  public static int ON_OFF = 1;
  public static int TRUE_FALSE = 2;
  Vector listeners = new Vector();
  String YES = "Yes";
  String NO = "No";
  String ON = "On";
  String OFF = "Off";
  String TRUE = "True";
  String FALSE = "False";
  String label;
  int type;
  
  JLabel jlabel;
  JRadioButton trueButton;
  JRadioButton falseButton;
  
  ActionListener actionListener;
  
  public BooleanWidget(String label, int type) {
    this.label = label;
    this.type = type;
    jlabel = new JLabel(label);
    if (type == YES_NO) {
      this.trueButton = new JRadioButton(YES);
      this.falseButton = new JRadioButton(NO);
    } else if (type == ON_OFF) {
      this.trueButton = new JRadioButton(ON);
      this.falseButton = new JRadioButton(OFF);
    } else {
      this.trueButton = new JRadioButton(TRUE);
      this.falseButton = new JRadioButton(FALSE);
    } 
    actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        fireListener(e);
      }
    };
    trueButton.addActionListener(actionListener);
    falseButton.addActionListener(actionListener);
    // Grouping the buttons lets at most one of them be selected, so selecting one clears the
    // other.
    ButtonGroup group = new ButtonGroup();
    group.add(trueButton);
    group.add(falseButton);
  }
  
  public boolean isSelected() {
    return trueButton.isSelected();
  }
  
  /**
   * Sets both buttons so the pair shows the requested value; isSelected then returns that value,
   * since it reads only the true button.
   */
  public void setSelected(boolean selected) {
    trueButton.setSelected(selected);
    falseButton.setSelected(!selected);
  }
  
  public void addToPanel(JPanel panel, GridBagConstraints c, int orientation) {
    GridBagConstraints cln = (GridBagConstraints)c.clone();
    if (orientation == 0) {
      c.gridx++;
      c.gridy = 0;
    } else {
      c.gridx = 0;
      c.gridy++;
    }
    
    // GridLayout(0, 2) fixes two columns and adds rows as needed, so the two buttons sit side by
    // side in one row.
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new GridLayout(0, 2));
	  buttonsPanel.add(trueButton);
	  buttonsPanel.add(falseButton);
    
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 1;
    c.gridheight = 1;
	  c.weightx = 0.0D;
    c.weighty = 0.0D;
    // Changes the Insets object held by c; the clone taken above has its own copy, which is
    // assigned back afterwards.
    c.insets.right = 6;
	  c.anchor = GridBagConstraints.WEST;
    panel.add(jlabel, c);
	  c.anchor = GridBagConstraints.WEST; 
    c.weightx = 1.0D;
    c.gridx++;
    panel.add(buttonsPanel, c);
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
    listeners.remove(listener);
  }
  
  /**
   * Every listener must be a ChangeListener; the incoming ActionEvent is ignored and replaced by a
   * ChangeEvent naming this widget.
   */
  public void fireListener(Object event) {
    if (listeners == null) return;
    for (int i = 0; i < listeners.size(); i++) {
      ((ChangeListener)listeners.elementAt(i)).stateChanged(new ChangeEvent(this));
    }
  }
  
  public void setVisible(boolean visible) {
    jlabel.setVisible(visible);
    trueButton.setVisible(visible);
    falseButton.setVisible(visible);
  }

}
