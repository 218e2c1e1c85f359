/*
 * Manages cropping of the selected visual member. It reports whether the member already has a clip
 * and installs a default or given rectangular clip as a SetClipAction performed by the document
 * editor's action manager. It also switches the canvas panel between cropping mode and no mode. It
 * shows only when every selected object is a VisualImage or VisualGroup.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.Rectangle2D;

public abstract class CropImageEditor extends Editor {
  
  ApplicationFrame f;

  public CropImageEditor(ApplicationFrame f) {
    // Registers with the frame's selection-model delegate, while the helper methods below read
    // f.getSelectionModel() directly.
    super(f.getSelectionModelDelegate());
    this.f = f;
  }

  public boolean acceptsObject(Object obj) {
    if ((obj instanceof VisualImage) ||
        (obj instanceof VisualGroup)) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns the leading selection only when it is a VisualImage; unlike getMember, it does not
   * search the rest of the selection.
   */
  public VisualImage getLeadingImage() {
    Object lead = f.getSelectionModel().getLeadingSelection();
    if (lead == null) return null;
    if (lead instanceof VisualImage) {
      return (VisualImage)lead;
    } else {
      return null;
    }
  }

  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    // An empty selection returns true, since no object is rejected.
    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) return false;
    }    
    return true;
  }

  
  public boolean hasCropping() {
    VisualMember m = getMember();
    if (m == null) return false;
    if (m.getClipping() != null) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isCropping() {
    VisualCanvasPanel vcp = f.getVisualCanvasPanel();
    if (vcp == null) return false;
    // True only while the canvas panel exists and is in CROPPING_MODE.
    if (vcp.getMode() == VisualCanvasPanel.CROPPING_MODE) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Prefers the leading selection, then falls back to the first VisualMember in selection order,
   * and returns null if none is found.
   */
  private VisualMember getMember() {
    Object obj = f.getSelectionModel().getLeadingSelection();
    if (obj instanceof VisualMember) return (VisualMember)obj;
    
    // see if any visualmember is in the selection and if so, then return it
    Object[] t = f.getSelectionModel().getSelection();
    for (int i=0; i<t.length; i++) {
      if (t[i] instanceof VisualMember) return (VisualMember)t[i];
    }
    return null;
  }
  
  public void setDefaultCropping() {
    VisualMember theMember = getMember();
    // Expects getMember to find a member, and acts only when that member has no clip yet.
    if (theMember.getClipping() == null) {
      Rectangle2D r = theMember.getBounds(false);
      double x1 = r.getX();
      double y1 = r.getY();
      // The default clip is centred at 60% of the size, with 20% cut from each side: bounds (0, 0,
      // 100, 50) become (20, 10, 60, 30).
      r.setFrame(x1+r.getWidth()*.2, y1+r.getHeight()*.2, r.getWidth()*.6, r.getHeight()*.6);
      setCropping(r, null);
    }
  }
  
  public void setCropping(Rectangle2D r, Object eventKey) {
    Polygon2D p = null;
    // A null rectangle leaves p null, and that null polygon is passed to the action.
    if (r != null) {
      p = new Polygon2D.Float();
      p.append(r);
    }
    
    // execute a SetClipAction with changeSelection=false
    try {
      VisualMember theMember = getMember();
      SetClipAction action = new SetClipAction(f.getDocumentEditor(), theMember, p, false, eventKey);
      f.getDocumentEditor().getActionManager().perform(action);
    } catch (LockedException e) {
      e.printStackTrace(); // nothing to do
    }
  }
  
  /**
   * Returns true only when the mode actually changed. It returns false when there is no canvas
   * panel or the panel is already in the requested state (b true means cropping mode, b false
   * means NO_MODE).
   */
  public boolean setCropping(boolean b) {
    // get the VisualCanvasPanel
    VisualCanvasPanel vcp = f.getVisualCanvasPanel();
    if (vcp == null) return false;
    
    int i = vcp.getMode();
    
    if (i == vcp.CROPPING_MODE) {
      if (b) {
        return false;
      } else {
        vcp.setMode(vcp.NO_MODE);
        return true;
      }
    } else {
      if (!b) {
        return false;
      } else {
        vcp.setMode(vcp.CROPPING_MODE);
        return true;
      }
    }
  }

  
  
}
