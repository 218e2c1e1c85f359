/*
 * Combines several editors into one, stacking each child's panel vertically in a single
 * GridBagLayout panel that is built once in the constructor. The compound uses the first editor's
 * selection model. It forwards panel updates, menu updates, visibility and object acceptance to
 * every child in array order. showForObject shows or hides each child's panel according to that
 * child's shouldShow, and hides the whole stack when no child applies.
 */
package com.t4l.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class CompoundObjectEditor extends Editor {
  
  /**
   * Holds its own copy of the constructor array's references, so later changes to the caller's
   * array do not alter which children are used.
   */
  Editor[] list;
  JPanel myPanel;
  
  /* Each of these editors will have their panels arranged in
   * a vertical stack. */
  public CompoundObjectEditor(Editor[] array) {
    // array[0] must exist: an empty array throws ArrayIndexOutOfBoundsException here.
    super(array[0].getSelectionModel());
    list = new Editor[array.length];
    System.arraycopy(array, 0, list, 0, array.length);
    // Children whose getPanel returns null at this moment are left out of the stack, and the stack
    // is not rebuilt later.
    myPanel = createPanel(list);
  }
  
  protected JPanel createPanel(Editor[] array) {
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.NORTH;
    // Only vertical padding comes from normalInsets (3 above, 3 below), so child panels sit flush
    // with the left and right edges.
    c.insets = new Insets(normalInsets.top, 0, normalInsets.bottom, 0);
    
    for (int i=0; i<array.length; i++) {
      JPanel p2 = array[i].getPanel();
      if (p2 != null) {
        p.add(p2, c);
        // The row advances only when a panel was added, so rows stay contiguous: children A, null,
        // B land in rows 0 and 1.
        c.gridy++;
      }

    }
    
    return p;
  }
  
  public CompoundObjectEditor(Editor e1, Editor e2) {
    this(new Editor[] {e1, e2});
  }
  
  public CompoundObjectEditor(Editor e1, Editor e2, Editor e3) {
    this(new Editor[] {e1, e2, e3});
  }
  
  public CompoundObjectEditor(Editor e1, Editor e2, Editor e3, Editor e4) {
    this(new Editor[] {e1, e2, e3, e4});
  }
  
  public void updatePanel() {
    for (int i=0; i<list.length; i++) {
      list[i].updatePanel();
    }
  }
  
  public JPanel getPanel() {
    return myPanel;
  }
  
  public void updateObjectMenu(JMenu objectMenu) {
    for (int i=0; i<list.length; i++) {
      list[i].updateObjectMenu(objectMenu);
    }
  }

  public void updateContextualMenu(JPopupMenu menu, Object clickedObject) {
    for (int i=0; i<list.length; i++) {
      list[i].updateContextualMenu(menu, clickedObject);
    }
  }
  
  /**
   * Returns true if any child panel's visibility changed. A child with a null panel cannot be
   * toggled, but its shouldShow still counts toward showing the compound panel.
   */
  public boolean showForObject() {
    boolean hit = false;
    boolean returnValue = false;
    
    for (int i=0; i<list.length; i++) {
      JPanel p = list[i].getPanel();
      if (list[i].shouldShow()) {
        hit = true;
        if (p != null && !p.isVisible()) {
          p.setVisible(true);
          returnValue = true;
        }
      } else {
        if (p != null && p.isVisible()) {
          p.setVisible(false);
          returnValue = true;
        }
      }
    }
    
    myPanel.setVisible(hit);
    return returnValue;
  }

  /** Determines whether any one of the editors of this class
   * needs to be visible for the current selection. */
  public boolean shouldShow() {
    // Calls shouldShow on every child without stopping early; an empty list returns false.
    boolean returnVal = false;
    for (int i=0; i<list.length; i++) {
      if (list[i].shouldShow()) returnVal = true;
    }
    return returnVal;
  }
  
  public boolean acceptsObject(Object obj) {
    // True if at least one child accepts the object; every child is still asked.
    boolean returnVal = false;
    for (int i=0; i<list.length; i++) {
      if (list[i].acceptsObject(obj)) returnVal = true;
    }
    return returnVal;
  }

}
