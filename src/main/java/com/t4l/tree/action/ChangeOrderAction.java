package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * This Action reorders VectorSelectableNode objects.
**/

public class ChangeOrderAction extends Action {
  
//---------------------------------------------------------------------------
// Class Constants
//---------------------------------------------------------------------------

  public static final int TYPE_MOVE_UP = 0;
  public static final int TYPE_MOVE_DOWN = 1;         // Shape movement commands.
  public static final int TYPE_TO_FRONT = 2;
  public static final int TYPE_TO_BACK = 3;
  public static final int TYPE_TO_INDEX = 4;          // Move to a specific index.

//---------------------------------------------------------------------------
// Instance Fields
//---------------------------------------------------------------------------

  int type;
  int insertAt;       // Used only for TYPE_TO_INDEX moves.
  long parentID;      // The objects must share this parent.
  DefaultTreeModel treeModel;

  Vector before;      // Original index of each child, in original order.
  Vector after;       // Original index of each child, in final order.

//---------------------------------------------------------------------------
// Construction
//---------------------------------------------------------------------------
  public ChangeOrderAction (ApplicationFrame frame, int type, Object[] changedObjects) 
    throws LockedException
  {
    super(frame.getDocumentEditor(), changedObjects);
    this.type = type;
    
    // The selection list must be non-empty, because nodes[0] supplies the common parent.
    Object[] nodes = getChangedObjects();
    if (nodes.length == 0) 
      throw new RuntimeException("At least one object must be selected");
    
    // Every node is checked against the first node's parent. So one parent always owns every move,
    // and doWork and undoWork can work on that single parent.
    VectorSelectableNode parent = (VectorSelectableNode) 
        ((VectorSelectableNode) nodes[0]).getParent();
        
    for (int i = 0; i < nodes.length; i++) {
      if (((TreeNode) nodes[i]).getParent() != parent) 
        throw new RuntimeException("All the elements of a  move up/move down command " +
          "must share the same parent.");
    }
    treeModel = frame.getTreeModel();
  }
  
  public ChangeOrderAction (ApplicationFrame frame, int type) 
    throws LockedException
  {
    this (frame, type, frame.getDocumentEditor().getSelectionModel().getSelection());
  }
  
  public ChangeOrderAction (ApplicationFrame frame, int type, int insertAt) 
    throws LockedException
  {
    this (frame, type);
    // insertAt is set after the delegated constructor returns. It only matters for TYPE_TO_INDEX,
    // and with any other type it stays 0 and is ignored.
    this.insertAt = insertAt;
  }

  public ChangeOrderAction (ApplicationFrame frame, int type, Object[] changedObjects, int insertAt) 
    throws LockedException
  {
    this (frame, type, changedObjects);
    this.insertAt = insertAt;
  }
  
  /**
   * A reorder is never merged with a neighbouring action, so each move gets its own undo step.
   */
  public boolean concatenateAfter (Action other) {
    return false;
  }
  
  public boolean isVisual() {
    return isVisual(getChangedObjects());
  }
  
  /**
   * Returns true as soon as any node is a VisualMember, and false for an empty array.
   */
  public static boolean isVisual(Object[] nodes) {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] instanceof VisualMember) return true;
    }
    return false;
  }

//---------------------------------------------------------------------------
// Do
//---------------------------------------------------------------------------
  
  /**
   * Records the children's original order, then moves the changed objects
   * according to the action type.
  **/
  
  public void doWork() {
    Object[] nodes = getChangedObjects();
    VectorSelectableNode parent = (VectorSelectableNode)
            ((VectorSelectableNode) nodes[0]).getParent();
    // The parent is stored by ID rather than by reference, and undoWork looks it up again in the
    // document root.
    parentID = parent.getID();

    // Sort the nodes to be moved so they're in front-to-back order
    // in their common group.
    
    parent.sortChildren(nodes);

    // Keep track of the parent's children for undoing the action in a later step.
    // Map objects in their parent to Integers representing their stacking order.

    Hashtable temp = new Hashtable();
    // before holds 0..n-1, the original slot of each child. Together with after, it is all
    // undoWork needs to rebuild the order, so no node references are kept.
    before = new Vector();

    // Keys are the child nodes themselves, so each child maps to its pre-move index. This only
    // works if no child is added or removed between here and the after pass.
    for (int i = 0; i < parent.getRealChildCount(); i++) {
      Integer n = new Integer(i);
      temp.put(parent.getChildAt(i), n);
      before.add(n);
    }

    // Rearrange the selection..

    switch (type) {
      case TYPE_MOVE_UP:
        parent.moveUp(nodes, treeModel);
        break;
      case TYPE_MOVE_DOWN:
        parent.moveDown(nodes, treeModel);
        break;
      case TYPE_TO_FRONT:
        parent.toFront(nodes, treeModel);
        break;
      case TYPE_TO_BACK:
        parent.toBack(nodes, treeModel);
        break;
      case TYPE_TO_INDEX:
        parent.toIndex(nodes, insertAt, treeModel);
        break;
    }

    // For undo(), when the selection is rearranged, record what each object's
    // index was in the hashtable.
    
    after = new Vector();
    // A child looked up here that was not present before the move would add a null entry to the
    // Vector.
    for (int i = 0; i < parent.getRealChildCount(); i++) 
      after.add(temp.get(parent.getChildAt(i)));
    setSelectionAfterAction(nodes);
  }
  
  public static String toString(Vector v) {
    return toString(v.toArray());
  }
  
  /**
   * Formats as "{}", "{ a }" or "{ a, b, c }".
   */
  public static String toString (Object[] nodes) {
    String s = "{";
    if (nodes.length == 0) return "{}";
    else if (nodes.length == 1) return new StringBuffer ("{ ").append (nodes[0])
      .append (" }").toString();
    else {
      s += " " + nodes[0];
      for (int i = 1; i < nodes.length; i++) s += ", " + nodes[i];
      s += " }";
    }
    
    return s;
  }

//---------------------------------------------------------------------------
// Undo
//---------------------------------------------------------------------------
  
  public void undoWork() 
  {
    Hashtable temp= new Hashtable();
    Object[] nodes = getSelectionAfterAction();
    VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
  
    // Reverses the after mapping: original index to the node now sitting at position i. For
    // example, after = [2,0,1] maps 2 to child 0, 0 to child 1 and 1 to child 2.
    for (int i = 0; i < after.size(); i++) {
      Integer n = (Integer) after.get(i);
      temp.put(n, parent.getChildAt(i));
    }
    
    // Walks the slots in order and pulls the intended child into slot i wherever it differs. Slots
    // below i are already correct, so each move only shifts nodes at higher indexes.
    for (int i = 0; i < before.size(); i++) {
      Integer n = (Integer) before.get(i);
      VectorSelectableNode currentChild = (VectorSelectableNode) parent.getChildAt(i);
      VectorSelectableNode intendedChild = (VectorSelectableNode) temp.get(n);
      if (currentChild != intendedChild) {
        TreePosition.removeNodeFromParent(treeModel, intendedChild);
        TreePosition p = TreePosition.forChildIndex(parent, i);
        p.insertNode(intendedChild, treeModel, false);
      }
    }
    // The selection captured after the action is restored as the before-selection, so undo keeps
    // the moved objects selected.
    setSelectionBeforeAction(nodes);
  }
}
