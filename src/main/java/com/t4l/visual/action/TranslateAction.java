package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

/**
 * An Action that translates document objects.  Actions can then be undone
 * and redone.  TranslateAction takes an array of document objects to be
 * translated; only those that are VisualMember objects are moved, through
 * <b>translate(double, double)</b>.
 */
public class TranslateAction extends Action {
  public static boolean ROUND_IMAGE_TRANSLATIONS=false;

  double dx,dy;
  Object eventKey;
  
  /**
   * Walks nested VectorSelectableNode children recursively, so an image inside a group still
   * counts.
   */
  protected static boolean containsVisualImage(Object[] obj) {
    int i;
    for (i=0;i<obj.length;i++)
      if (obj[i] instanceof VisualImage) return true;
      else if (obj[i] instanceof VectorSelectableNode) {
        VectorSelectableNode n=(VectorSelectableNode)(obj[i]);
        boolean x=containsVisualImage(n.getChildArray());
        if (x) return x;
      }
    return false;
  }

  /**
   * Creates a TranslateAction.
   * @param docEditor The document to which this action will belong.
   * @param obj The objects to be translated by this action.
   * @param dx The change in the x-coordinates of all objects in obj.
   * @param dy The change in the y-coordinates of all objects in obj.
   * @param eventKey Any object that can be used to determine whether two
   * TranslateActions should be concatenated.  Two actions with equal,
   * non-null keys are merged.
   * @throws LockedException Thrown if obj is locked.
   */
  public TranslateAction(DocumentEditor docEditor,Object[] obj,
    double dx,double dy,Object eventKey)
    throws LockedException {
    super(docEditor,obj);
    if (ROUND_IMAGE_TRANSLATIONS && containsVisualImage(obj)) {
      // Rounds half away from zero to a whole pixel, e.g. 2.5 becomes 3 and -2.5 becomes -3, so
      // images are never left at fractional offsets.
      if (dx>=0) dx=(int)(dx+0.5);
      else dx=(int)(dx-0.5);
      if (dy>=0) dy=(int)(dy+0.5);
      else dy=(int)(dy-0.5);
    }

    this.dx=dx;
    this.dy=dy;

    this.eventKey=eventKey;

    // Checked after the superclass call, so an empty array still reaches the Action constructor
    // before being rejected.
    if (obj.length==0)
      throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
  }

  public String toString() {
    return new StringBuffer("TranslateAction[dx=").append(dx).append(" dy=").
      append(dy).append(" key=").append(eventKey).append("]").toString();
  }

  /**
   * Merging folds the earlier offset into this one, e.g. (3,1) after (2,-1) gives (5,0), so one
   * undo reverses both moves.
   */
  protected boolean concatenateAfter(Action earlierAction) {
    TranslateAction t=(TranslateAction)earlierAction;
    // A null key on either side never merges, even when both are null.
    if (eventKey==null || t.eventKey==null || !t.eventKey.equals(eventKey))
      return false;
    else {
      dx=dx+t.dx;
      dy=dy+t.dy;
      return true;
    }
  }

  public void doWork() {
    Object[] o=getChangedObjects();
    int i;
    for (i=0;i<o.length;i++) {
      Object obj=o[i];
      if (obj instanceof VisualMember) {
        VisualMember m=(VisualMember)obj;
        m.translate(dx,dy);
      }
    }
  }

  /**
   * Undo applies the exact negation of the stored offset, so it stays symmetric with doWork only
   * while dx and dy are unchanged between the two calls.
   */
  public void undoWork() {
    Object[] o=getChangedObjects();
    int i;
    for (i=0;i<o.length;i++) {
      Object obj=o[i];
      if (obj instanceof VisualMember) {
        VisualMember m=(VisualMember)obj;
        m.translate(-dx,-dy);
      }
    }
  }
}
