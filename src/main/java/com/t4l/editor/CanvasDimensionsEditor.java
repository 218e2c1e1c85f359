/*
 * Edits the size, units and anchor of the canvas belonging to the selected document editor. The
 * width, height and anchor setters read the current canvas dimension, adjust it, and all end in
 * setDimensions, which wraps the change in a ResizeCanvasAction and performs it through the
 * editor's action manager. The last requested dimensions, scale flag and anchor are kept in
 * fields, so setAnchor can re-issue a resize with only the anchor changed. A listener added in the
 * constructor calls updatePanel whenever the document manager reports an event whose source is a
 * ResizeCanvasAction. Unit changes skip the action system and directly refresh the grid editor and
 * the rulers.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class CanvasDimensionsEditor extends Editor {
  public final static String KEY_UNITS_NAME = "onscreen units name";

  DocumentManager docManager;
  SelectionModel selectionModel;

  int units = 0;

  /**
   * Stays -1 until setDimensions or setAnchor stores an anchor; the short setWidth and setHeight
   * overloads pass this stored value on.
   */
  int anchor = -1;
  MeasuredDimension2D newDimensions;

  /**
   * Default scale flag, reused by setAnchor until setDimensions stores another.
   */
  boolean scale = true;

  public void setDimensions(MeasuredDimension2D newDimensions,
    boolean scale, int anchor, float resolution, Object eventKey) {

    // The fields are updated before the editor check, so a later setAnchor reuses these values
    // even if this call throws or the action is locked.
    this.newDimensions = newDimensions;
    this.scale = scale;
    this.anchor = anchor;
    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
    }
    try {
      // The action receives every selected canvas from getCanvases, not only the canvas whose
      // dimensions were read.
      ResizeCanvasAction action = new ResizeCanvasAction(docEditor, getCanvases(), newDimensions, scale, anchor, resolution, eventKey);
      if(isPreservingSelection()) {
	action.setSelectionAfterAction(action.getSelectionBeforeAction());
      }
      docEditor.getActionManager().perform(action);
    }
    catch(LockedException e) {
	e.printStackTrace();
    }
  }

  /**
   * Returns false here; an override returning true makes setDimensions copy the action's
   * pre-action selection into its post-action selection.
   */
  public boolean isPreservingSelection() {
    return false;
  }

  /**
   * With no selected document editor, getCanvas returns null and this call throws a
   * NullPointerException.
   */
  public MeasuredDimension2D getDimensions() {
    return getCanvas().getDimension2D();
  }

  /**
   * Uses the anchor stored by the last setDimensions or setAnchor call, which is -1 before either
   * has run.
   */
  public void setWidth(double w, int units, boolean scaleHeightProportionally, boolean scale, Object eventKey) {
    setWidth(w, units, scaleHeightProportionally, scale, anchor, eventKey);
  }

  public void setWidth(double w,
    int units, boolean scaleHeightProportionally, boolean scale, int anchor, Object eventKey) {

    MeasuredDimension2D m = getDimensions();
    double resolution = getCanvas().getResolution();

    // Converts to the requested units at the canvas resolution first, so the old width used for
    // the ratio and the new width are in the same units.
    m.setUnits(units, resolution);
    if(scaleHeightProportionally) {
      double oldWidth = m.getWidth();
      // Example: an old width of 200 and a new width of 300 give a ratio of 1.5, so a height of
      // 100 becomes 150; an old width of 0 gives an infinite or NaN ratio.
      double ratio = w / oldWidth;
      m.setHeight(m.getHeight()*ratio);
    }
    // Set only after the ratio is taken, because the ratio needs the old width.
    m.setWidth(w);
    setDimensions(m, scale, anchor, (float)resolution, eventKey);
  }

  public void setHeight(double h, int units,
    boolean scaleWidthProportionally, boolean scale, Object eventKey) {
    setHeight(h, units, scaleWidthProportionally, scale, anchor, eventKey);
  }

  public void setHeight(double h, int units,
    boolean scaleWidthProportionally, boolean scale, int anchor, Object eventKey) {
    MeasuredDimension2D m = getDimensions();
    double resolution = getCanvas().getResolution();

    m.setUnits(units, resolution);
    if(scaleWidthProportionally) {
      double oldHeight = m.getHeight();
      // Example: an old height of 50 and a new height of 25 give a ratio of 0.5, so a width of 80
      // becomes 40.
      double ratio = h / oldHeight;
      m.setWidth(m.getWidth()*ratio);
    }

    m.setHeight(h);
    setDimensions(m, scale, anchor, (float)resolution, eventKey);
  }

  public void setAnchor(int anchor, Object eventKey) {
    this.anchor = anchor;
    // Before any resize has been requested, the current canvas dimensions are reused, so only the
    // anchor changes.
    if(newDimensions == null) {
	newDimensions = getDimensions();
    }
    double resolution = getCanvas().getResolution();
    setDimensions(newDimensions, scale, anchor, (float)resolution, eventKey);
  }

  public CanvasDimensionsEditor(ApplicationFrame f) {
    this(f.getSelectionModel(), f.getDocumentManager());
  }

  public CanvasDimensionsEditor(SelectionModel s, DocumentManager m) {
    super(s);
    m.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  if(e.getSource() instanceof ResizeCanvasAction) {
	    updatePanel();
	  }
	}
      });
    selectionModel = s;
    docManager = m;
  }



  public DocumentEditor getDocumentEditor() {
    return docManager.getSelectedDocumentEditor();
  }

  public VisualCanvas getCanvas() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    if(docEditor == null) {
      return null;
    }
    // Casts the editor's root frame to ApplicationFrame; any other frame type throws a
    // ClassCastException.
    return ((ApplicationFrame)docEditor.getRootFrame()).getCanvas();
  }

  public VisualCanvasPanel getVisualCanvasPanel() {
    DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
    // Unlike getCanvas, there is no null check, so a missing document editor throws here.
    return (VisualCanvasPanel)docEditor.get("VisualCanvasPanel key", null);
  }

  public VisualCanvas[] getCanvases() {
    Object[] s = selectionModel.getSelection();
    int ctr = 0;
    // The first pass counts the canvases so the array is sized exactly; an empty selection gives
    // an empty array.
    for(int a = 0; a < s.length; a++) {
      if(s[a] instanceof VisualCanvas) {
	ctr++;
      }
    }
    VisualCanvas[] c = new VisualCanvas[ctr];
    ctr = 0;
    for(int a = 0; a < s.length; a++) {
      if(s[a] instanceof VisualCanvas) {
	c[ctr++] = (VisualCanvas)s[a];
      }
    }
    return c;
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
   * Changes the canvas units directly, not through an action, and returns silently when there is
   * no canvas or the canvas is locked.
   */
  public void setUnits(int units, double dpi) {
    VisualCanvas c = getCanvas();
    if(c == null) {
      return;
    }
    if(c.isLocked()) {
      return;
    }
    c.setUnits(units);
    updatePanel();

    DocumentEditor docEditor = getDocumentEditor();
    if(docEditor == null) {
      return;
    }

    // Same key string that CanvasGridEditor uses as CANVAS_GRID_EDITOR_KEY; that panel is
    // refreshed so it reflects the new units.
    CanvasGridEditor cge = (CanvasGridEditor)docEditor.get("canvas grid editor key", null);
    if(cge != null) {
      cge.updatePanel();
    }

    VisualCanvasPanel vcp = null;
    // Takes the panel from a VisualDocumentEditor first and falls back to the value the editor
    // stores under the panel key.
    if(docEditor instanceof VisualDocumentEditor) {
	vcp = ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
    }
    if(vcp == null) {
	vcp = (VisualCanvasPanel)docEditor.get("VisualCanvasPanel key", null);
    }
    if(vcp != null) {
      vcp.setRulerUnits(units);
      vcp.setResolution(dpi);
    }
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
