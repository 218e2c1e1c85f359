/*
 * Undoable edit that either sets a fill colour, turning the fill on, or only switches the fill on
 * or off, for the background-fillable items in a selection. The constructors strip out everything
 * that is not BackgroundFillable before passing the array to the Action superclass. On its first
 * run, doWork saves each item's active flag and colour, keyed by node ID, and then applies the
 * change. undoWork restores those saved values, so doWork must have run before undoWork.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetBackgroundFillAction extends Action {
  Color newFill;
  Object eventKey;
  public static final int TYPE_SET_COLOR = 0;
  public static final int TYPE_SET_STATE = 1;
  /**
   * Set by the constructor used: the Color constructor gives TYPE_SET_COLOR, and the boolean
   * constructor gives TYPE_SET_STATE.
   */
  public final int type;
  boolean newState;
  /**
   * Maps each node ID, as a Long, to an Entry holding that item's fill state from before the first
   * doWork.
   */
  Hashtable originals;

  /**
   * Counts first so the result array has exactly the right length, then copies in order. For
   * example, [fillable, "x", fillable] becomes an array of two.
   */
  public static BackgroundFillable[] isolateBackgroundFillables(Object[] array) {
    //first, count the fillable objects
    int ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof BackgroundFillable) {
        ctr++;
      }
    }
    //next, organize
    BackgroundFillable[] filtered = new BackgroundFillable[ctr];
    ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof BackgroundFillable)
        filtered[ctr++] = (BackgroundFillable)array[i];
    }
    return filtered;
  }

  public SetBackgroundFillAction(DocumentEditor doc, Object[] selection, Color newFill, Object eventKey) throws
      IllegalArgumentException, LockedException {
    super(doc, isolateBackgroundFillables(selection));
    this.newFill = newFill;
    this.eventKey = eventKey;
    type = TYPE_SET_COLOR;
  }

  public SetBackgroundFillAction(DocumentEditor doc, Object[] selection, boolean newState) throws IllegalArgumentException, LockedException {
    super(doc, isolateBackgroundFillables(selection));
    this.newState = newState;
    type = TYPE_SET_STATE;
  }

  /**
   * Merges only when the types match and both event keys are non-null and equal. The boolean
   * constructor never sets eventKey, so on/off actions never merge. This action takes over the
   * other's target values and saved originals, so one undo goes back to the state that the other
   * action recorded.
   */
  public boolean concatenateAfter(Action action) {
    SetBackgroundFillAction other = (SetBackgroundFillAction)action;
    if (other.type != type) return false;
    if (other.eventKey == null || eventKey==null) return false;
    if (!other.eventKey.equals(eventKey)) return false;
    newFill = other.newFill;
    newState = other.newState;
    originals = other.originals;
    return true;
  }


  public void doWork() {
    Object[] obj = getChangedObjects();
    // Saves the state only once, so running doWork again does not overwrite the pre-change values
    // with already changed ones.
    if (originals == null) {
      originals = new Hashtable();
      for (int i=0; i<obj.length; i++) {
        Entry e = new Entry((BackgroundFillable)obj[i]);
        // Each changed object must also be a VectorSelectableNode, because its ID is the key that
        // undoWork uses to find the saved Entry.
        originals.put(new Long( ( (VectorSelectableNode) obj[i]).getID()), e);
      }
    }
    for (int i=0; i<obj.length; i++) {
      // A colour change also forces the fill on, so the new colour becomes visible even when the
      // fill was off.
      if (type == TYPE_SET_STATE) ( (BackgroundFillable) obj[i]).setBackgroundFillActive(newState);
      else {
        ( (BackgroundFillable) obj[i]).setBackgroundFill(newFill);
        ( (BackgroundFillable) obj[i]).setBackgroundFillActive(true);
      }
    }
  }

  public void undoWork() {
    Object[] obj = getChangedObjects();
    for (int i=0; i<obj.length; i++) {
      Object key = new Long( ( (VectorSelectableNode) obj[i]).getID());
      Entry e = (Entry) originals.get(key);
      e.restore( (BackgroundFillable) obj[i]);
    }
  }

  /**
   * Snapshot of one item's fill flag and colour, which restore writes back.
   */
  class Entry {
    boolean active;
    Color color;

    public Entry(BackgroundFillable b) {
      active = b.isBackgroundFillActive();
      color = b.getBackgroundFill();
    }

    public void restore(BackgroundFillable b) {
      b.setBackgroundFillActive(active);
      b.setBackgroundFill(color);
    }
  }

}
