/*
 * Removes a set of tree nodes from the document and puts them back on undo. The constructor keeps
 * only eligible unlocked objects, drops those whose ancestor is also listed, and rejects
 * duplicates and an empty result. Each removed node is tracked by a ChildData holding parent and
 * child IDs rather than references, plus its index and the File it was written to. Every lookup
 * therefore goes through the document root and still works after undo has replaced nodes with
 * copies read from Files.
 */
package com.t4l.action;

import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.util.Vector;

public class RemoveAction extends Action
{
    /**
     * Records where one node sat, so it can be removed and reinserted by ID.
     */
    class ChildData
    {
        long parentID;
        long childID;
        File childFile;
        int index;
        
        public ChildData(SelectableTreeNode child)
        {
            // A node whose parent is null fails here with NullPointerException.
            parentID = ((VectorSelectableNode) child.getParent()).getID();
            childID = ((VectorSelectableNode) child).getID();
        }
        
        public void remove()
        {
            // Fails with NullPointerException naming the ID when the node is no longer in the
            // document.
            VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
            if (child == null)
            {    throw new NullPointerException("The root contained no object " +
                                                "with the ID " + childID);    }
            
            VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
            // Handle the case of the document root being the selection.
            if (parent == null) { parent = getDocumentRoot(); }
            // The index is refreshed only when the node is found under that parent; otherwise the
            // earlier value stays.
            int position = parent.getIndex(child);
            if (position != -1) index = position;
            
            TreePosition.removeNodeFromParent(getTreeModel(), child);
            
            // The node is written only on the first removal; a redo keeps the earlier File.
            if (childFile == null) childFile = writeObject(child);
        }
        
        public SelectableTreeNode reinsert()
        {
            VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
            // Handle the case of the document root being the selection.
            if (parent == null) parent = getDocumentRoot();

            boolean lockedSet = false;
            boolean origLocked = false;
            // A VisualComponent parent is unlocked during the insertion and restored to its
            // earlier lock state afterwards.
            if (parent instanceof VisualComponent)
            {    lockedSet = true;
                origLocked = ((VisualComponent) parent).isLocked();
                ((VisualComponent) parent).setLocked(false);    }

            VectorSelectableNode child = (VectorSelectableNode) readObject(childFile);
            TreePosition childPosition = TreePosition.forChildIndex(parent, index);
            childPosition.insertNode(child, getTreeModel(), false);
            
            if (lockedSet) ((VisualComponent) parent).setLocked(origLocked);

            // Asks for the old ID, then stores the ID the new node actually has, in case the two
            // differ.
            child.requestID(childID);
            childID = child.getID();

            return(child);
        }
    }

    ChildData[] data;

    boolean cutAction;
    
    public RemoveAction(DocumentEditor docEditor, Object[] children) throws com.t4l.action.LockedException
    {    this(docEditor, children, false);    }
    
    public RemoveAction(DocumentEditor docEditor, SelectableTreeNode[] children) throws com.t4l.action.LockedException
    {    this(docEditor, children, false);    }

    public javax.swing.tree.DefaultTreeModel getTreeModel()
    {
        javax.swing.JFrame frame = docEditor.getRootFrame();
        if (frame instanceof com.t4l.doc.swing.ApplicationFrame)
        {    return(((com.t4l.doc.swing.ApplicationFrame) frame).getTreeModel());    }
        return(null);
    }
    
        // This method checks for locked objects, removing them from the list of returned
        // objects.  This is useful when defining change selections for actions, since
        // we neither include nor undo changes to locked objects.
    public static Object[] isolateUnlockedObjects(Object[] obj)
    {
        int ctr = 0;
        for (int i = 0; i < obj.length; i++)
        {   if (obj[i] instanceof VisualComponent)
            {    if (!((VisualComponent) obj[i]).isLocked()) ctr++;    }
            else if ((obj[i] instanceof AudioEntry) ||
                     (obj[i] instanceof VisualCanvasGroup)) ctr++;    }
        Object[] result = new Object[ctr];
        
        ctr = 0;
        for (int i = 0; i < obj.length; i++)
        {    if (obj[i] instanceof VisualComponent)
            {   if (!((VisualComponent) obj[i]).isLocked()) result[ctr++] = obj[i];    }       
            else if ((obj[i] instanceof AudioEntry) ||
                     (obj[i] instanceof VisualCanvasGroup)) result[ctr++] = obj[i];       }
        return(result);
    }
    
        // This method checks for every object in the list, and matches
        // it against every other element in the list to check to see whether
        // that element is an ancestor.  Assumes tree nodes.  Any non-tree-nodes
        // are simply added.
    public static Object[] resolveParents(Object[] obj)
    {
        Object[] list = isolateUnlockedObjects(obj);
        // Filtering happens first; zero or one item has no ancestor to check against.
        if (list.length <= 1) return(list);
        
        Vector kept = new Vector();
        
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] instanceof javax.swing.tree.TreeNode)
            {
                // A node whose ancestor is also listed is dropped, since removing the ancestor
                // takes it along: for a node A and its child B, only A is kept.
                if (!isParentInList( (javax.swing.tree.TreeNode) list[i], list))
                    kept.add(list[i]); 
            }
            else kept.add(list[i]);
        }
        
        return(kept.toArray());
    }

    /**
     * Walks up through every ancestor by recursion, comparing with equals, and returns false once
     * the top of the tree is passed.
     */
    private static boolean isParentInList(javax.swing.tree.TreeNode child,
                                   Object[] list)
    {
        javax.swing.tree.TreeNode parent = child.getParent();
        if (parent == null) return(false);

        for (int i = 0; i < list.length; i++)
        {
            if (list[i].equals(parent)) return(true);
        }
        
        return(isParentInList(parent, list));
    }

    public RemoveAction(DocumentEditor docEditor, Object[] children,
                        boolean cutAction) throws com.t4l.action.LockedException
    {
        super(docEditor,
                resolveParents(children),
                isolateUnlockedObjects(children),
                null);

        // From here the constructor works on the objects that getChangedObjects reports.
        children = getChangedObjects();
        
        data = new ChildData[children.length];
        
        this.cutAction = cutAction;
        
        for (int i = 0; i < children.length; i++)
        {
            // getLastIndex compares by identity; for {x, y, x}, at i = 0 the last x is at 2, so
            // the constructor throws.
            if (i != getLastIndex(children, children[i]))
            {    throw new IllegalArgumentException("At least one object was listed more than once.");    }
            data[i] = new ChildData((SelectableTreeNode) children[i]);
        }

        // Checked after the loop, which does nothing on an empty array; the message comes from
        // ActionManager.strings.
        if (children.length == 0)
            throw new IllegalArgumentException(ActionManager.strings.
                                               get("RemoveAction.NoObjectsError"));
    }
    
        // Get the last index of an object in a list.
    public static int getLastIndex(Object[] array, Object k)
    {
        for (int i = array.length - 1; i >= 0; i--)
            if (array[i] == k) return(i);
        return(-1);
    }

    protected boolean concatenateAfter(Action earlierAction) { return(false); }

    public void doWork()
    {
        // When data lists siblings in tree order, removing last to first keeps each recorded index
        // valid for undo. With siblings at 1 and 3, the one at 3 goes first and then the one at 1,
        // and undoWork reinserts at 1 and then at 3. Forward removal would record 1 and 2.
        for (int i = data.length - 1; i >= 0; i--)
            data[i].remove();
            
        // Check to see if all objects were found.
        boolean allFound = true;
        Object[] obj = getSelectionAfterAction();
        for (int i = 0; i < obj.length; i++)
            if (obj[i] == null) { allFound = false; break; }
        // A single missing node clears the whole selection after the action.
        if (!allFound)
            setSelectionAfterAction(new Object[0]);
    }

    public void undoWork()
    {
            // The selection may have changed between the loops.
            // Reinitialize the ChildData array.
        Object[] selection = new Object[data.length];
        // Reinsertion runs forward, mirroring doWork. Each reinserted node is a new object, so its
        // ChildData is rebuilt from it and the new nodes become the selection before the action.
        for (int i = 0; i < data.length; i++)
        {
            SelectableTreeNode n = data[i].reinsert();
            data[i] = new ChildData(n);
            selection[i] = n;
        }
        setSelectionBeforeAction(selection);
    }
}
