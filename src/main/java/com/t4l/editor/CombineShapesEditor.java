/*
 * Offers a "Convert to Single Shape" menu item that performs a CombineShapesAction on the current
 * selection through the selected document editor's action manager. acceptsObject shows the editor
 * for a shape, or for a group whose children are all shapes. updatePanel enables the item only for
 * a non-empty selection in which no component is locked, every group holds only shapes, and every
 * other item is a shape. updateObjectMenu adds nothing, so this class does not place the item in a
 * menu itself.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CombineShapesAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class CombineShapesEditor extends Editor {
  JMenuItem menuItem;

  /**
   * Reads the selection when the item is clicked, not when it was enabled; a LockedException is
   * ignored.
   */
  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
	CombineShapesAction action =  new CombineShapesAction(docManager.getSelectedDocumentEditor(), selectionModel.getSelection());
	docManager.getSelectedDocumentEditor().getActionManager().perform(action);
      }
      catch(LockedException ex) {
      }
    }
  };

  DocumentManager docManager;
  SelectionModel selectionModel;

  public CombineShapesEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.docManager = docManager;
    this.selectionModel = model;
    menuItem = new JMenuItem("Convert to Single Shape");
    menuItem.addActionListener(actionListener);
  }

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    // A group with no children keeps allshapes true and is accepted.
    if(obj instanceof VisualGroup) {
	VisualGroup vg = (VisualGroup)obj;
	TreeNode[] c = vg.getChildArray();
	boolean allshapes = true;
	for(int i = 0; i < c.length; i++) {
	  if(!(c[i] instanceof VisualShape)) {
	    allshapes = false;
	    break;
	  }
	}
	return allshapes;
    }
    else if(obj instanceof VisualShape) {
	return true;
    }
    else {
      return false;
    }
  }

  public JPanel getPanel() {
    return null;
  }

  public void updatePanel() {
    Object[] obj = selectionModel.getSelection();
    boolean enable = true;
    boolean allshapes = false;
    boolean allshapesSelected = true;
    // An empty selection disables the item.
    if(obj.length <= 0) {
	enable = false;
    }
    for(int a = 0; a < obj.length; a++) {
      // The lock check comes first, so a locked shape or group disables the item before its type
      // is considered.
      if(obj[a] instanceof VisualComponent && ((VisualComponent)obj[a]).isLocked()) {
	enable = false;
	break;
      }
      else if(obj[a] instanceof VisualGroup) {
	VisualGroup vg = (VisualGroup)obj[a];
	TreeNode[] c = vg.getChildArray();
	// Reset for each group; the inner loop stops at the first child that is not a shape.
	allshapes = true;
	for(int i = 0; i < c.length; i++) {
	  if(!(c[i] instanceof VisualShape)) {
	    allshapes = false;
	    break;
	  }
	}
	if(!allshapes) {
	  enable = false;
	  break;
	}
      }
      else if(!(obj[a] instanceof VisualShape)) {
	// A selected item that is neither a shape nor a group does not stop the scan, but it still
	// leaves the item disabled.
	allshapesSelected = false;
      }
    }
    menuItem.setEnabled(allshapesSelected && enable);
  }

  /**
   * Intentionally empty: the menu item is never added to the object menu here.
   */
  public void updateObjectMenu(JMenu objectMenu) {
  }
}
