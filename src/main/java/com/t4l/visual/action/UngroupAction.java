/*
 * Ungroups VisualGroup objects as an undoable action. The constructor keeps only the VisualGroup
 * entries as the changed objects. doWork takes the canvas that is the first group's parent, sorts
 * the groups with it, and for each one records its parent and ID in a ChildData, removes it and
 * inserts its former members at its old index; those members become the selection after the
 * action. undoWork detaches those members and reinserts each group from its saved copy, so it
 * needs doWork to have filled originals first.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.util.Vector;

/**
 * An action to ungroup VisualGroup objects.
 */
public class UngroupAction extends Action {
  /**
   * One entry per ungrouped group, at the same position as in the sorted array, filled by doWork
   * and read by undoWork.
   */
  ChildData[] originals;

  /**
   * Counts VisualGroup entries first to size the array exactly, then copies them in input order;
   * nulls and other objects are skipped, so {group, text, group} yields two groups.
   */
  public static VisualGroup[] isolateVisualGroups(Object[] obj) {
    int count=0, i;
    for (i=0;i<obj.length;i++)
      if (obj[i] instanceof VisualGroup) count++;
    VisualGroup[] groups=new VisualGroup[count];
    count=0;
    for (i=0;i<obj.length;i++)
      if (obj[i] instanceof VisualGroup)
        groups[count++]=(VisualGroup)obj[i];

    return groups;
  }

  /**
   * Creates an UngroupAction.  After being done, the action stores the
   * ungrouped entities as the selection after the action.
   * @param objects An array of objects to be ungrouped.  Objects not
   * of class VisualGroup are ignored, and if no VisualGroup objects
   * are provided a RuntimeException is thrown.
   */
  public UngroupAction(DocumentEditor docEditor, Object[] objects)
    throws LockedException {
    super(docEditor, isolateVisualGroups(objects));
    // The check runs on the filtered array, so a non-empty input that holds no groups still fails.
    if (this.getChangedObjects().length==0)
      throw new RuntimeException("No objects were provided to ungroup.");
  }

  protected void doWork() throws Exception {
    Object[] obj=getChangedObjects();
    VisualCanvas vc=(VisualCanvas)
      ((VisualGroup)obj[0]).getParent();
    obj=vc.sortChildren(obj);

    Vector newSelection=new Vector();
    originals=new ChildData[obj.length];

    int i;
    for (i=obj.length-1;i>=0;i--) {
      VisualGroup g=(VisualGroup)obj[i];
      originals[i]=new ChildData(g);
      // The index is read before removal; members go to index, index+1 and so on, taking the
      // group's place, e.g. a group at 3 with two members puts them at 3 and 4.
      int index=vc.getIndex(g);
      // remove() runs before g.ungroup(), so the copy it writes still holds the group with all its
      // members.
      originals[i].remove();
      VisualMember[] m=g.ungroup();
      int b;
      for (b=0;b<m.length;b++) {
        vc.insert(m[b],index+b,false);
        newSelection.add(m[b]);
      }
    }
    setSelectionAfterAction(newSelection.toArray());
  }

  protected void undoWork() throws Exception {
    Object[] obj=getSelectionAfterAction();
    int i;
    for (i=0;i<obj.length;i++)
      ((VisualMember)obj[i]).removeFromParent();

    Object[] newSelection=new Object[originals.length];
    for (i=0;i<originals.length;i++) {
      // Each restored group is a new object read back from its saved copy, and these become the
      // selection before the action.
      Object item=originals[i].reinsert();
      newSelection[i]=item;
    }
    setSelectionBeforeAction(newSelection);
  }

  protected boolean concatenateAfter(Action earlierAction) {
    return false;
  }

  /**
   * Remembers where a removed node lived and a serialized copy of it,
   * so it can be restored on undo.
   */
  class ChildData {
    /**
     * The IDs locate the parent and child by lookup rather than by reference; index and childFile
     * are filled by remove().
     */
    long parentID,childID;
    File childFile;
    int index;

    public ChildData(SelectableTreeNode child) {
      parentID=((VectorSelectableNode)(SelectableTreeNode)child.getParent()).getID();
      childID=((VectorSelectableNode)child).getID();
    }

    public void remove() {
      VectorSelectableNode child=getDocumentRoot().getObjectID(childID);
      VectorSelectableNode parent=getDocumentRoot().getObjectID(parentID);
      // If the parent ID no longer resolves, the document root is used as the parent.
      if (parent==null) parent=getDocumentRoot();
      int i=parent.getIndex(child);
      // The stored index changes only when the child is found; otherwise the earlier value is
      // kept.
      if (i!=-1) index=i;

      child.removeFromParent();

      // The copy is written once, so later redos reuse the first saved state.
      if (childFile==null) {
        childFile=writeObject(child);
      }
    }

    public SelectableTreeNode reinsert() {
      VectorSelectableNode parent=getDocumentRoot().getObjectID(parentID);
      if (parent==null) parent=getDocumentRoot();
      VectorSelectableNode child=((VectorSelectableNode)(readObject(childFile)));
      if (parent instanceof VisualCanvas) {
        ((VisualCanvas)parent).insert(child,index, false);
      } else
        parent.insert(child,index);

      // The child asks for its old ID; childID is then reset to whatever ID it actually holds, so
      // a later remove() finds this copy.
      child.requestID(childID);
      childID=child.getID();

      return child;
    }
  }


}
