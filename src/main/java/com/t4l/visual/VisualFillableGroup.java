/*
 * Passes one fill to every real child of the group, each of which must be Fillable, and reads the
 * fill back from the last real child.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.util.Hashtable;

class VisualFillableGroup extends VisualGroup implements HasMultipleFills {
  public static final long serialVersionUID = -345122;

  public VisualFillableGroup(Object[] obj, XMLTag tag, Hashtable r) {
    super(obj, tag, r);
  }

  public VisualFillableGroup(VisualFillableGroup g) {
    super(g);
  }

  public Object clone() {
    return new VisualFillableGroup(this);
  }

  public void setFill(Paint p) {
    for (int i = 0; i < getRealChildCount(); i++) {
      ((Fillable) getChildAt(i)).setFill(p);
    }
    // Runs once, after every child has the new paint, so the group's cached image is cleared a
    // single time per change.
    clearCachedImage();
  }

  public Paint getFill() {
    return ((Fillable) getChildAt(getRealChildCount() - 1)).getFill();
  }
}
