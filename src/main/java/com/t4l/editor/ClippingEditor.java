/*
 * Supplies the "Clip To Shape" and "Unclip" object-menu items and decides when each is enabled.
 * clip sorts the selection through its canvas, requires exactly two nodes with the topmost a
 * shape, and performs a SetClipAction that clips the lower node with that shape; otherwise it
 * shows an error dialog. unclip performs a SetClipAction on the selected editor's whole selection.
 * updatePanel enables clipping only for two sorted nodes where the second is an unlocked shape and
 * the first is an unlocked, not yet clipped member, and enables unclipping from the clipped
 * members it finds. There is no panel: getPanel returns null.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.SetClipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public class ClippingEditor extends Editor {
  JMenuItem clipItem = new JMenuItem("Clip To Shape");
  JMenuItem unclipItem = new JMenuItem("Unclip");

  SelectionModel model;
  DocumentManager docManager;

  public ClippingEditor(SelectionModel model, DocumentManager docManager) {
    super(model);
    this.model = model;
    this.docManager = docManager;
    // One listener serves both menu items and dispatches on the event source.
    ActionListener menuListener = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  Object src = e.getSource();
	  if(src == clipItem) {
	    clip();
	  }
	  else
	    if(src == unclipItem) {
	      unclip();
	    }
	}
      };
    clipItem.addActionListener(menuListener);
    unclipItem.addActionListener(menuListener);
  }

  public void clip() {
    Object[] s = model.getSelection();
    VisualCanvas c = getCanvas(s);
    // After sorting, n[1] is treated as the topmost object and clip mask and n[0] as the object
    // being clipped, as the error messages describe.
    TreeNode[] n = c.sortChildren(s);
    if(n.length != 2) {
      JFrame frame = docManager.getRootFrame();
      MessageDialog.showErrorDialog(frame,
	"One object and one shape must be selected to make a clipping.");
    }
    else
      if(!(n[1] instanceof VisualShape)) {
      JFrame frame = docManager.getRootFrame();
      MessageDialog.showErrorDialog(frame,
	"The topmost selected object must be a shape to make a clipping.");
      }

    else {
      DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
      try {
	SetClipAction action = new SetClipAction(docEditor,
	(VisualMember)n[0], (VisualShape)n[1]	);
	docEditor.getActionManager().perform(action);
      }
      catch(LockedException e) {
	e.printStackTrace();
      }
    }
  }

  /**
   * Returns the canvas of the first VisualComponent in the array, or null if there is none; the
   * other entries are not checked to share it.
   */
  public static VisualCanvas getCanvas(Object[] obj) {
    for(int a = 0; a < obj.length; a++) {
      Object t = obj[a];
      if(t instanceof VisualComponent) {
	return ((VisualComponent)t).getCanvas();
      }
    }
    return null;
  }

  public void unclip() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    try {
      // Uses the selected editor's own selection model rather than this editor's model.
      SetClipAction action = new SetClipAction(docEditor, docEditor.getSelectionModel().getSelection(), true);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
      e.printStackTrace();
    }
  }

  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    return (obj instanceof VisualMember);
  }

  public JPanel getPanel() {
    return null;
  }

  private VisualCanvas getCanvas() {
    Object obj = selectionModel.getLeadingSelection();
    if(obj instanceof VisualComponent) {
      return ((VisualComponent)obj).getCanvas();
    }
    return null;
  }

  public void updatePanel() {
    Object[] s = selectionModel.getSelection();
    VisualCanvas vc = getCanvas();
    if(vc == null) {
      return;
    }
    // The sorted result replaces s, so the unclip loop below also scans the sorted nodes.
    s = vc.sortChildren(s);
    boolean canClip = false;
    if(s.length == 2) {
      VisualCanvas c = getCanvas(s);
      if(c != null) {
	c.sortChildren(s);
	canClip = true;
	if(!(s[1] instanceof VisualShape)) {
	// The last object, which is being used for the clip mask, must be a shape.
	  canClip = false;
	}
	else {
	  // The shape's lock state sets canClip here; the member checks below can only clear it.
	  canClip = !((VisualShape)s[1]).isLocked();
	}
	if(!(s[0] instanceof VisualMember)) {
	  // The first object must be a clippable type.
	  canClip = false;
	}
	else
	  if(((VisualMember)s[0]).getClipping() != null) {
	  // If it is already clipped, disallow clipping again.
	  // It must be unclipped first.
	  canClip = false;
	}
	else {
	  // Both the mask shape and the clipped member must be unlocked.
	  canClip = canClip && !((VisualMember)s[0]).isLocked();
	}
      }
    }
    clipItem.setEnabled(canClip);

    boolean canUnclip = false;
    // The last clipped member in the scan decides, so if it is locked, unclip stays disabled even
    // when an earlier clipped member was unlocked.
    for(int a = 0; a < s.length; a++) {
      if(s[a] instanceof VisualMember && ((VisualMember)s[a]).getClipping() != null) {
	canUnclip = !((VisualMember)s[a]).isLocked();
      }
    }
    unclipItem.setEnabled(canUnclip);
  }

  public void updateObjectMenu(JMenu menu) {
    // A separator is added only when the menu already holds items, so an empty menu does not start
    // with one.
    if(menu.getItemCount() > 0) {
      menu.addSeparator();
    }
    menu.add(clipItem);
    menu.add(unclipItem);
  }
}
