/*
 * Undoable edit of drop-shadow properties (on/off, diffusion, opacity, offset and angle, colour,
 * or all together) on the HasDropShadow items in the editor's current selection. On its first run,
 * doWork saves a DropShadowState for each item, keyed by node ID, and undoWork writes those states
 * back. Only the all-properties form also changes the shared "shadow ..." values stored on the
 * tree root: it writes them when global is set and clears them otherwise. It also remembers the
 * root's previous values, so undo can restore them and invalidate the tree.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.DropShadowState;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;

import java.awt.Color;
import java.util.Hashtable;

public class SetShadowAction extends Action {
  public static final int TYPE_ACTIVATE = 0;
  public static final int TYPE_DIFFUSION = 1;
  public static final int TYPE_OPACITY = 2;
  public static final int TYPE_POSITION = 3;
  public static final int TYPE_COLOR = 4;
  public static final int TYPE_ALL_PROPERTIES = 5;
  /**
   * Maps each node ID, as a Long, to the DropShadowState saved before the first change.
   */
  Hashtable originals;
  int type;
  Object eventKey;
  /**
   * The shadow alpha, passed to setShadowAlpha and stored under the root key "shadow alpha".
   */
  float transparency;
  float diffusion;
  Color color;
  float angle;
  float displacement;
  boolean active;
  /**
   * Set only by the all-properties constructor. When true, the root's shared shadow values are
   * written, and when false they are cleared.
   */
  boolean global;
  /**
   * The root's shared shadow values from before the change, or null when the root held no "shadow
   * angle" value.
   */
  DropShadowState originalGlobalState;

  public SetShadowAction(DocumentEditor docEditor, float offset, float angle, Object eventKey) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    type = TYPE_POSITION;
    this.displacement = offset;
    this.angle = angle;
    this.eventKey = eventKey;
  }

  /**
   * Stores the value as the opacity for TYPE_OPACITY and as the diffusion for every other type,
   * while keeping the type as given.
   */
  public SetShadowAction(DocumentEditor docEditor, float value, int type, Object eventKey) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    this.type = type;
    if (type == TYPE_OPACITY) this.transparency = value;
    else this.diffusion = value;
    this.eventKey = eventKey;
  }

  public SetShadowAction(DocumentEditor docEditor, Color c, Object eventKey) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    type = TYPE_COLOR;
    this.color = c;
    this.eventKey = eventKey;
  }

  /**
   * Leaves eventKey null, so this action never merges with another.
   */
  public SetShadowAction(DocumentEditor docEditor, boolean active) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    type = TYPE_ACTIVATE;
    this.active = active;
  }

  public SetShadowAction(DocumentEditor docEditor, boolean active, Object eventKey) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    type = TYPE_ACTIVATE;
    this.active = active;
    this.eventKey = eventKey;
  }

  public SetShadowAction(DocumentEditor docEditor, boolean global, boolean active, float transparency, float diffusion, Color color, float angle, float displacement, Object eventKey) throws LockedException {
    super(docEditor, isolateShadowedObjects(docEditor.getSelectionModel().getSelection()));
    type = TYPE_ALL_PROPERTIES;
    this.transparency = transparency;
    this.diffusion = diffusion;
    this.color = color;
    this.global = global;
    this.angle = angle;
    this.displacement = displacement;
    this.active = active;
    this.eventKey = eventKey;
  }

  /**
   * True only for the all-properties form with global set, which is the one case that rewrites
   * root-level shadow values.
   */
  public boolean isVCPCacheDirty() {
    return global;
  }

  /**
   * Merges only with non-null equal keys and the same type, and reuses the other action's saved
   * per-item and root state, so one undo restores what that action recorded.
   */
  public boolean concatenateAfter(Action action) {
    SetShadowAction other = (SetShadowAction)action;
    if (other.eventKey == null || eventKey == null) return false;
    if (!other.eventKey.equals(eventKey)) return false;
    if (this.type != other.type) return false;
    this.originals = other.originals;
    this.originalGlobalState = other.originalGlobalState;
    return true;
  }

  /**
   * Filters in two passes, count then copy, so the result array is exactly sized and keeps the
   * selection order.
   */
  public static HasDropShadow[] isolateShadowedObjects(Object[] array) {
    //we want to count the number of objects that match
    int ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof HasDropShadow) ctr++;
    }
    //now let's really filter it
    HasDropShadow[] filtered = new HasDropShadow[ctr];
    ctr = 0;
    for (int i=0; i<array.length; i++) {
      if (array[i] instanceof HasDropShadow)
        filtered[ctr++] = (HasDropShadow)array[i];
    }
    return filtered;
  }


  public void doWork() {
    Object[] obj = getChangedObjects();
    //on the first run, store the original shadow states.
    if (this.originals == null) {
      this.originals = new Hashtable();
      for (int i=0; i<obj.length; i++) {
        VectorSelectableNode s = (VectorSelectableNode)obj[i];
        originals.put(new Long(s.getID()), new DropShadowState((HasDropShadow)obj[i]));
      }
    }

    //get/set original global state and store it
    if (type == TYPE_ALL_PROPERTIES && obj.length > 0 && obj[0] instanceof SelectableTreeNode) {
      SelectableTreeNode n = (SelectableTreeNode)obj[0];
      //we'll need to know if we need to invalidate the root
      if (n.getRoot() instanceof SelectableTreeNode) {
        boolean invalidate = false;
        SelectableTreeNode root = (SelectableTreeNode)n.getRoot();
        //grab a copy of the old inherited state, if necessary
        if (root.getValue("shadow angle") != null) {
          float oldAlpha = .5f;
          if (root.getValue("shadow alpha") instanceof Number)
            oldAlpha = ( (Number) root.getValue("shadow alpha")).floatValue();
          float oldDiffusion = .5f;
          if (root.getValue("shadow blur") instanceof Number)
            oldDiffusion = ( (Number) root.getValue("shadow blur")).floatValue();
          float oldAngle = (float)(3.0 * Math.PI/4);
          if (root.getValue("shadow angle") instanceof Number)
            oldAngle = ( (Number) root.getValue("shadow angle")).floatValue();
          float oldOffset = 12.5f;
          if (root.getValue("shadow offset") instanceof Number)
            oldOffset = ( (Number) root.getValue("shadow offset")).floatValue();
          Color oldColor = Color.black;
          if (root.getValue("shadow color") instanceof Color)
            oldColor = (Color)root.getValue("shadow color");
          this.originalGlobalState = new DropShadowState(oldAlpha, oldDiffusion, oldColor, oldAngle, oldOffset, true);
          // With global set, any stored value that differs from the new one marks the tree for
          // invalidation. For example, a stored offset of 12.5 against a new displacement of 20
          // sets invalidate.
          if (global) {
            if (oldAlpha != transparency) invalidate = true;
            if (oldDiffusion != diffusion) invalidate = true;
            if (oldAngle != angle) invalidate = true;
            if (oldOffset != displacement) invalidate = true;
            if (!oldColor.equals(color)) invalidate = true;
          }
        }

        else if (global) {
          invalidate = true;
        }
        // Invalidates once before the root values change and again after, so repaint is requested
        // with both the old and the new settings in effect.
        if (invalidate) invalidate( (VectorSelectableNode) root);

        if (global) {
          root.setValue("shadow angle", new Float(angle));
          root.setValue("shadow blur", new Float(diffusion));
          root.setValue("shadow alpha", new Float(transparency));
          root.setValue("shadow offset", new Float(displacement));
          root.setValue("shadow color", color);
        } else {
          // Clearing all five keys, including "shadow angle", means later reads see no shared
          // values at all.
          root.setValue("shadow angle", null);
          root.setValue("shadow blur", null);
          root.setValue("shadow alpha", null);
          root.setValue("shadow offset", null);
          root.setValue("shadow color", null);
        }

        if (invalidate) invalidate( (VectorSelectableNode) root);
      }
    }

    // Applies the change to each item. TYPE_POSITION sets both the offset and the angle, and
    // TYPE_ALL_PROPERTIES sets all six properties.
    for (int i=0; i<obj.length; i++) {
      switch(type) {
        case TYPE_ACTIVATE: ((HasDropShadow) obj[i]).setShadowActive(active); break;
        case TYPE_DIFFUSION: ((HasDropShadow) obj[i]).setShadowDiffusion(diffusion); break;
        case TYPE_OPACITY: ((HasDropShadow) obj[i]).setShadowAlpha(transparency); break;
        case TYPE_POSITION: ((HasDropShadow) obj[i]).setShadowOffset(displacement);((HasDropShadow)obj[i]).setShadowTheta(angle); break;
        case TYPE_COLOR: ((HasDropShadow) obj[i]).setShadowColor(color); break;
        case TYPE_ALL_PROPERTIES:
          ((HasDropShadow) obj[i]).setShadowActive(active);
          ((HasDropShadow) obj[i]).setShadowAlpha(transparency);
          ((HasDropShadow) obj[i]).setShadowDiffusion(diffusion);
          ((HasDropShadow) obj[i]).setShadowOffset(displacement);
          ((HasDropShadow) obj[i]).setShadowTheta(angle);
          ((HasDropShadow) obj[i]).setShadowColor(color);
          break;
      }
    }
  }

  /**
   * Restores every item from originals, which must have been filled by doWork, and takes the root
   * from the first item.
   */
  public void undoWork() {
    Object[] obj = getChangedObjects();
    VectorSelectableNode root = null;
    for (int i=0; i<obj.length; i++) {
      VectorSelectableNode s = (VectorSelectableNode)obj[i];
      if (i==0) root = (VectorSelectableNode)s.getRoot();
      DropShadowState state = (DropShadowState)originals.get(new Long(s.getID()));
      state.set((HasDropShadow)s);
    }
    //restore the original global state, which only TYPE_ALL_PROPERTIES changes
    if (root != null && type == TYPE_ALL_PROPERTIES) {
      boolean invalidate = false;
      // With no earlier shared values, the keys are cleared. In either branch, any setValue call
      // that returns true causes one invalidation of the whole tree.
      if (originalGlobalState == null) {
        if (root.setValue("shadow angle", null)) invalidate = true;
        if (root.setValue("shadow blur", null)) invalidate = true;
        if (root.setValue("shadow alpha", null)) invalidate = true;
        if (root.setValue("shadow offset", null)) invalidate = true;
        if (root.setValue("shadow color", null)) invalidate = true;
      } else {
        if (root.setValue("shadow angle", new Float(originalGlobalState.getAngle())))
          invalidate = true;
        if (root.setValue("shadow blur", new Float(originalGlobalState.getDiffusion())))
          invalidate = true;
        if (root.setValue("shadow alpha", new Float(originalGlobalState.getTransparency())))
          invalidate = true;
        if (root.setValue("shadow offset", new Float(originalGlobalState.getDisplacement())))
          invalidate = true;
        if (root.setValue("shadow color", originalGlobalState.getColor()))
          invalidate = true;
      }
      if (invalidate) invalidate(root);
    }


  }

  /**
   * Walks the tree depth-first, parent before children. Each node that has a drop shadow is
   * repainted and its cached shadow invalidated, and the recursion follows getRealChildCount
   * children.
   */
  private void invalidate(VectorSelectableNode n) {
    if (n instanceof HasDropShadow) {
      getDocumentEditor().getRepaintable().repaint(n);
      ( (HasDropShadow) n).invalidateShadow();
    }
    for (int i = 0; i < n.getRealChildCount(); i++) {
      VectorSelectableNode c = (VectorSelectableNode) n.getChildAt(i);
      invalidate(c);
    }
  }


}
