/*
 * Edits the grid of the canvas belonging to the selected document editor: size, color, visibility,
 * print permanence and snapping. Each setter throws if no document editor is selected, then builds
 * a ChangeGridAction and performs it through the editor's action manager; a LockedException is
 * swallowed silently. The size, color and visibility setters return early when the value is
 * unchanged, so no action is recorded for a no-op. The constructor stores this editor in the
 * document manager under CANVAS_GRID_EDITOR_KEY and listens for ChangeGridAction events to refresh
 * the panel. CanvasDimensionsEditor.setUnits looks up the same key string to refresh this panel
 * after a units change.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeGridAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CanvasGridEditor extends Editor {
  public static final String CANVAS_GRID_EDITOR_KEY = "canvas grid editor key";

  DocumentManager docManager;
  SelectionModel selectionModel;

  /**
   * False when there is no selected document editor or no stored canvas.
   */
  public boolean isGridVisible() {
    VisualCanvas c = getCanvas();
    if(c == null) {
      return false;
    }
    return c.isGridVisible();
  }

  public void setGridSize(MeasuredDimension2D newSize, Object eventKey) {
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }
    VisualCanvas canvas = getCanvas();
    MeasuredDimension2D d = canvas.getGridSize();
    // Equal sizes return early, so no undoable action is recorded for an unchanged grid.
    if(d.equals(newSize)) {
      return;
    }
    try {
      ChangeGridAction action = new ChangeGridAction(docEditor, canvas, newSize, eventKey);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public void setAutoAlign(boolean b) {
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }
    VisualCanvas canvas = getCanvas();
    try {
      // No comparison with the current state, so every call records an action even when snapping
      // is unchanged.
      ChangeGridAction action = new ChangeGridAction(docEditor, canvas, ChangeGridAction.TYPE_CHANGE_AUTOALIGN, b);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public void setGridColor(Color newColor, Object eventKey) {
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }
    VisualCanvas canvas = getCanvas();
    Color c = canvas.getGridColor();
    // Same early return as setGridSize, comparing colors with equals.
    if(c.equals(newColor)) {
      return;
    }
    try {
      ChangeGridAction action = new ChangeGridAction(docEditor, getCanvas(), newColor, eventKey);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public void setGridVisible(boolean newState) {
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }

    VisualCanvas canvas = getCanvas();
    // Returns early when visibility already matches newState.
    boolean b = canvas.isGridVisible();
    if(b == newState) {
      return;
    }
    try {
      ChangeGridAction action = new ChangeGridAction(docEditor, getCanvas(), ChangeGridAction.TYPE_CHANGE_STATE, newState);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public void setGridPermanent(boolean newState) {
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }

    VisualCanvas canvas = getCanvas();
    boolean b = canvas.isGridPermanent();
    // Returns early only when the print flag already matches and the grid is visible; with the
    // grid hidden, the action runs even for an unchanged flag.
    if(b == newState && canvas.isGridVisible()) {
      return;
    }
    try {
      ChangeGridAction action = new ChangeGridAction(docEditor, getCanvas(), ChangeGridAction.TYPE_CHANGE_PRINTSTATE, newState);
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
    }
  }

  public CanvasGridEditor(SelectionModel s, DocumentManager m) {
    super(s);
    // Refreshes the panel after any grid change reported through the document manager, including
    // changes made by undo or by other callers.
    m.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  if(e.getSource() instanceof ChangeGridAction) {
	    updatePanel();
	  }
	}
      });
    selectionModel = s;
    docManager = m;
    // Registers this editor with the document manager so other code can find it by key.
    m.set(CANVAS_GRID_EDITOR_KEY, this);
  }

  public DocumentEditor getDocumentEditor() {
    return docManager.getSelectedDocumentEditor();
  }

  public VisualCanvas getCanvas() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if(docEditor == null) {
      return null;
    }
    // Reads the canvas from the value the editor stores under "VisualCanvas", unlike
    // CanvasDimensionsEditor, which asks the root frame.
    return (VisualCanvas)docEditor.get("VisualCanvas", null);
  }

  /**
   * Returns true if the leading selection is a canvas.
   */
  public boolean shouldShow() {
    Object obj = getLeadingSelection();
    return acceptsObject(obj);
  }

  public boolean acceptsObject(Object obj) {
    return(obj instanceof VisualCanvas);
  }

  /**
   * Prefers the leading selection if it is a canvas, else the first canvas in the selection;
   * returns false when the selection holds none.
   */
  public boolean isAutoalignOn() {
    Object l = selectionModel.getLeadingSelection();
    if(l instanceof VisualCanvas) {
      return isAutoalignOn((VisualCanvas)l);
    }
    Object[] obj = selectionModel.getSelection();
    for(int a = 0; a < obj.length; a++) {
      if(obj[a] instanceof VisualCanvas) {
	return isAutoalignOn((VisualCanvas)obj[a]);
      }
    }
    return false;
  }

  public boolean isAutoalignOn(VisualCanvas c) {
    // Autoalign is the canvas guides' grid-snap flag, the state that setAutoAlign changes through
    // its action.
    return c.getGuides().isGridSnapOn();
  }

  /**
   * Returns 0 when no canvas is available.
   */
  public int getUnits() {
    VisualCanvas c = getCanvas();
    if(c == null) {
      return 0;
    }
    return c.getUnits();
  }
}
