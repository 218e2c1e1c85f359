/*
 * Inserts an array of tree nodes under one parent at a child index, and takes them out again on
 * undo. Between runs each child slot holds either the live node or the File that writeObject
 * returned for it. doWork reads Files back into nodes, and undoWork writes nodes out to Files. The
 * parent is found again from its stored tree position on every run. IDs recorded on the first
 * doWork are requested again on later runs, so recommit and undoWork can find the nodes by ID.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.io.File;

import javax.swing.tree.DefaultTreeModel;

public class AddAction extends Action
{
    public boolean isTransparent() { return(super.isTransparent()); }
    
    public boolean abortIfLocked() { return(false); }

    /**
     * When true and the parent is a VisualCanvas, doWork centers each inserted child on it.
     */
    boolean center = true;
    
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_PASTED = 1;
    public static final int TYPE_CLONED = 2;
    /**
     * TYPE_DRAGGED has the same value as TYPE_CLONED, so getType cannot tell the two apart.
     */
    public static final int TYPE_DRAGGED = TYPE_CLONED;
    public static final int TYPE_CAPTURE = 4;
    
    int type;
    
    VectorSelectableNode parentObject;
    /**
     * Path to the parent from the document root; doWork and undoWork look the parent up through it
     * rather than relying on parentObject, which doWork can set to null.
     */
    int[] parentPosition;
    /**
     * Each entry is a live node or a File; Object[] lets doWork and undoWork swap one for the
     * other in place.
     */
    Object[] child;
    int index;
    
    public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
                     SelectableTreeNode[] child, int index, boolean center,
                     int type) throws LockedException
    {
        // The caller's array goes to the superclass through cloneArray, with the current selection
        // as the selection before the action.
        super(docEditor, cloneArray(child),
              docEditor.getSelectionModel().getSelection(), cloneArray(child));

        parentPosition = parent.getTreePosition();
        parentObject = parent;
        
        setDocumentRoot((VectorSelectableNode) parent.getRoot());

        // Copying into an Object[] lets Files be stored later; a SelectableTreeNode[] would reject
        // a File with ArrayStoreException, and the caller's array stays untouched.
        this.child = new Object[child.length];
        System.arraycopy(child, 0, this.child, 0, child.length);

        this.center = center;
        this.index = index;
        
        this.type = type;
    }
    
    // This constructor adds the objects to the end of the parent's mapping,
    // instead of in the slot immediately after the top-most object.
    public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
                     SelectableTreeNode[] child, boolean center, int type)
        throws LockedException
    {
        this(docEditor, parent, child, parent.getRealChildCount(), center, type);
    }

    public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
                     SelectableTreeNode child, int index, boolean center,
                     int type)
        throws LockedException
    {
        this(docEditor, parent, new SelectableTreeNode[]{child}, index, center,
             type);
    }
    
    // This constructor adds the objects to the end of the parent's mapping,
    // instead of in the slot immediately after the top-most object.
    public AddAction(DocumentEditor docEditor, VectorSelectableNode parent,
                     SelectableTreeNode child, boolean center, int type)
        throws LockedException
    {
        this(docEditor, parent, new SelectableTreeNode[]{child},
             parent.getRealChildCount(), center, type);
    }
    
    public AddAction(DocumentEditor docEditor, TreePosition position,
                     SelectableTreeNode[] child, boolean center, int type)
        throws LockedException
    {
        // The index is one past the sibling's, so the new nodes follow the sibling.
        this(docEditor, (VectorSelectableNode) position.parent, child,
             position.parent.getIndex(position.sibling) + 1, center, type);
    }
    
    public int getType() { return(type); }
    
    protected boolean concatenateAfter(Action earlierAction) { return(false); }
    
    public void doWork()
    {
        // Locate the parent and restore any stored children.
        VectorSelectableNode root = getDocumentRoot();
        parentObject = (VectorSelectableNode) root.getObjectAtPosition(parentPosition);
        
        // Remembers which slots came from Files, so the end of doWork can put back the same File
        // instead of writing the node again.
        File[] files = new File[child.length];
        for (int i = 0; i < child.length; i++)
        {
            if (child[i] instanceof File) { files[i] = (File) child[i]; child[i] = readObject((File) child[i]); }
        }

        DefaultTreeModel model = getTreeModel();
        
        TreePosition childPosition = TreePosition.forChildIndex(parentObject, index);
        // All nodes go to the same childPosition, last one first, so array order survives: with
        // index 2 and children A, B, C, C goes to 2, B to 2 pushing C to 3, then A to 2, leaving
        // A, B, C at 2, 3, 4.
        for (int i = child.length - 1; i >= 0; i--)
        {
            childPosition.insertNode(
                    (javax.swing.tree.MutableTreeNode) child[i], model, false);

            if ((parentObject instanceof VisualCanvas) && center)
                ((VisualCanvas) parentObject).center((VisualMember) child[i]);
        }

        // Set up the default method of deleting the objects.
        if (!selectionAfterActionDefined)
        {
            // Without a caller-set selection, the inserted nodes become the selection after the
            // action, which undoWork removes. Clearing the flag again makes the next doWork
            // replace it with the nodes just read back from Files.
            setSelectionAfterAction(child);
            selectionAfterActionDefined = false;
        }

        for ( ; root.getParent() != null; root = (VectorSelectableNode) root.getParent());
        // A parent with ID -1 that is not the top root ends the run here, so the children stay
        // live nodes and no IDs are recorded.
        if ((root == null) || ((parentObject.getID() == -1) && (root != parentObject))) return;
        parentObject = null;
        
            // Prepare the added objects for writeObject().
        boolean idsWereDefined = true;
        // The first run records each node's ID; later runs ask the freshly read nodes for those
        // same IDs.
        if (addedObjectIDs == null)
        {   idsWereDefined = false;
            addedObjectIDs = new long[child.length]; }

        for (int i = 0; i < child.length; i++)
        {
            if (!idsWereDefined)
                addedObjectIDs[i] = ((VectorSelectableNode) child[i]).getID();
            else
                ((VectorSelectableNode) child[i]).requestID(addedObjectIDs[i]);

            // A child that came from a File gets that File back; the others are serialized now.
            if (files[i] != null) child[i] = files[i];
            else child[i] = writeObject(child[i]);
        }
    }

    /**
     * Returns null when the root frame is not an ApplicationFrame; undoWork then falls back to
     * removeFromParent.
     */
    public DefaultTreeModel getTreeModel()
    {
        javax.swing.JFrame frame = docEditor.getRootFrame();
        if (frame instanceof ApplicationFrame)
        {    return(((ApplicationFrame) frame).getTreeModel());    }
        return(null);
    }

    //---------------------------------------------------------------------------
    // Overridden Action methods.
    //---------------------------------------------------------------------------

    boolean selectionAfterActionDefined = false;
    
    /**
     * Marks the selection as chosen by the caller, so doWork keeps it instead of substituting the
     * added nodes.
     */
    public void setSelectionAfterAction(Object[] selection)
    {
        selectionAfterActionDefined = true;
            // We don't care about checking the selection, as we throw the
            // NullPointerException when the deletion occurs.
        super.setSelectionAfterAction(selection);
    }

    /**
     * Re-serializes the added nodes, found by their recorded IDs, so the stored Files capture
     * edits made after the action finished. Needs addedObjectIDs, which only doWork fills, and
     * only when it does not return early.
     */
    public void recommit()
    {
        if (getState() != STATE_FINISHED)
            throw new RuntimeException("This method can only be called on an action in the finished state.");

        VectorSelectableNode root = getDocumentRoot();
        for (int i = 0; i < child.length; i++)
        {
            child[i] = writeObject(root.getObjectID(addedObjectIDs[i]));
        }
    }

    long[] addedObjectIDs = null;

    public void undoWork()
    {
        VectorSelectableNode root;
        // Undo starts from the topmost ancestor, not from getDocumentRoot itself.
        for (root = getDocumentRoot(); root.getParent() != null; root = (VectorSelectableNode) root.getParent());
        DefaultTreeModel treeModel = getTreeModel();
        parentObject = (VectorSelectableNode) root.getObjectAtPosition(parentPosition);

            // Store the added objects so that they can be restored later.
        for (int i = child.length - 1; i >= 0; i--)
        {
            File file = null;
            // A live node is written to a File and a stored File is kept. Any other entry is
            // looked up by its recorded ID and written out.
            if (child[i] instanceof VectorSelectableNode) file = writeObject(child[i]);
            else if (child[i] instanceof File) file = (File) child[i];

            VectorSelectableNode node = null;
            if (!(child[i] instanceof VectorSelectableNode))
                node = root.getObjectID(addedObjectIDs[i]);

            if (file != null) child[i] = file;
            else child[i] = writeObject(node);
        }

            // Remove the added objects from the tree.
        Object[] selection = getSelectionAfterAction();
        // Removes each node of the selection after the action. The tree model is used when present
        // and the node still has a parent, so model listeners hear of the removal. Entries that
        // are not nodes are skipped, but a null entry throws NullPointerException.
        for (int i = 0; i < selection.length; i++)
        {
            if (selection[i] instanceof VectorSelectableNode)
            {
                if ((treeModel != null) && (((VectorSelectableNode) selection[i]).getParent() != null))
                    treeModel.removeNodeFromParent((VectorSelectableNode) selection[i]);
                else
                    ((VectorSelectableNode) selection[i]).removeFromParent();
            }
            else if (selection[i] == null)
                throw new NullPointerException();
        }
    }
}
