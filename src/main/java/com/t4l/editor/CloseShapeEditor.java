/*
 * Opens or closes the path of the selected shape. setClosed passes the selected document editor to
 * the static setShapesClosed, which performs a CloseShapeAction through that editor's action
 * manager and ignores a LockedException. The action is given the editor rather than a shape. The
 * constructor stores this editor in the document manager under CLOSE_EDITOR_KEY and adds a
 * listener that refreshes the panel on CloseShapeAction events. The editor is shown only for a
 * leading shape with exactly one path, and isClosed reads path 0.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.CloseShapeAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CloseShapeEditor extends Editor {
  public static final String CLOSE_EDITOR_KEY = "close editor key";

  DocumentManager docManager;

  public static void setShapesClosed(boolean b, DocumentEditor docEditor) {
    try {
      CloseShapeAction action = new CloseShapeAction(docEditor, b);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public boolean isClosed() {
    // getShape returns null when no shape is selected, and isClosed then throws on the null shape.
    return isClosed(getShape());
  }

  public boolean isClosed(VisualShape shape) {
    return shape.isPathClosed(0);
  }

  public void setClosed(boolean b) {
    setShapesClosed(b, docManager.getSelectedDocumentEditor());
  }

  /**
   * A field initializer runs before the constructor body, so this listener already exists when the
   * constructor registers it.
   */
  ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	if(e.getSource() instanceof CloseShapeAction) {
	  updatePanel();
	}
      }
    };

  public DocumentManager getDocumentManager() {
    return docManager;
  }

  public CloseShapeEditor(SelectionModel selectionModel, DocumentManager docManager) {
    super(selectionModel);
    this.docManager = docManager;
    docManager.set(CLOSE_EDITOR_KEY, this);
    docManager.addActionListener(actionListener);
  }

  /**
   * Returns true if the leading selection is a shape with exactly one path.
   */
  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    if(obj instanceof VisualShape) {
	// Shapes with zero or several paths are rejected, matching isClosed, which looks only at path
	// 0.
	if(((VisualShape)obj).getPathCount() == 1) {
	    return true;
	}
	return false;
    }
    else {
      return false;
    }
  }

  public VisualShape getShape() {
    // Prefers the leading selection and falls back to the first shape anywhere in the selection,
    // or null.
    Object obj = selectionModel.getLeadingSelection();
    if(obj instanceof VisualShape) {
	return (VisualShape)obj;
    }
    Object[] t = selectionModel.getSelection();
    for(int a = 0; a < t.length; a++) {
	if(t[a] instanceof VisualShape) {
	    return (VisualShape)t[a];
	}
    }
    return null;
  }
}
