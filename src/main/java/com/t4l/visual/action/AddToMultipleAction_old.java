package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;

import java.io.File;

/**
 * Per-parent variant of the insertion action. It keeps a separate set of child clones for each
 * parent and inserts those clones directly instead of cloning them again.
 */
public class AddToMultipleAction_old extends Action
{
	public static final int TYPE_NORMAL = 0, TYPE_PASTED = 1, TYPE_CLONED = 2, TYPE_DRAGGED = 2;
	int type; // Copy, cut and paste or cloning...
	VectorSelectableNode[] parentObjects; // [InsertInto]
	Object[] selection; // [].  A clone of the selection
    int[][] parentPosition; // [InsertInto][].  These can be used to track down the appropriate parent objects in this.root.
    Object[][] child; // [InsertInto][ByAdopting].
    int preferredindex;
	public boolean abortIfLocked()
	{
		return false;
	}
	boolean center = true;
	public AddToMultipleAction_old(DocumentEditor docEditor,
							   VectorSelectableNode[] parent,
							   SelectableTreeNode[] child,
						   	   int index,
							   boolean center,
							   int type
							  )
    throws LockedException
    {
        super(docEditor,
        	  cloneArray(parent),
        	  docEditor.getSelectionModel().getSelection(),
        	  cloneArray(child)
			  );
		this.selection = docEditor.getSelectionModel().getSelection();
        this.parentPosition = new int[parent.length][];
        for(int i = 0; i < parent.length; i++)
        	parentPosition[i] = parent[i].getTreePosition();
        addedObjectIDs = new long[parent.length][];
        for(int i = 0; i < parent.length; i++)
			addedObjectIDs[i] = null;
		this.parentObjects = parent;
		super.setDocumentRoot((VectorSelectableNode)parent[0].getRoot());
        // child[i][j] is a clone of child j for parent i, so no node is ever inserted under two
        // parents.
        this.child = new Object[parent.length][child.length];
        for(int i = 0; i < parent.length; i++)
			for(int j = 0; j < child.length; j++)
				this.child[i][j] = child[j].clone();
		this.center = center;
        this.preferredindex = index;
        this.type = type;
    }
	public AddToMultipleAction_old(DocumentEditor docEditor,
							   VectorSelectableNode parent,
							   SelectableTreeNode[] child,
							   int index,
							   boolean center,
							   int type)
    throws LockedException
    {
    	this(docEditor, new VectorSelectableNode[] { parent }, child, index, center, type);
    }
	public AddToMultipleAction_old(DocumentEditor docEditor,
							   VectorSelectableNode parent,
							   SelectableTreeNode[] child,
							   boolean center,
							   int type)
    throws LockedException
    {
    	this(docEditor, parent, child, parent.getRealChildCount(), center, type);
    }
	public AddToMultipleAction_old(DocumentEditor docEditor,
							   VectorSelectableNode parent,
							   SelectableTreeNode child,
							   boolean center,
							   int type)
    throws LockedException
    {
    	this(docEditor, parent, new SelectableTreeNode[] { child }, parent.getRealChildCount(), center, type);
    }

	public int getType()
	{
		return type;
	}

	protected boolean concatenateAfter(Action earlierAction)
    {
        return false;
    }
    // Note that the root object is not added to the list of changed objects!
    public void doWork()
    {
    	VectorSelectableNode root = (VectorSelectableNode)getDocumentRoot(); // Local root
		for(int i = 0; i < parentObjects.length; i++)
		{
// The Files are read back per parent, and the same indices are reused when the children are stored
// again below.
File[] files = new File[child[i].length];
for(int childIndex = 0; childIndex < child[i].length; childIndex++)
	 if(child[i][childIndex] instanceof File)
	 {
	 	files[childIndex] = (File)child[i][childIndex];
        child[i][childIndex] = readObject((File)child[i][childIndex]);
	 }
			VectorSelectableNode parentObject = parentObjects[i];
			// Use the parents in the local shadow tree:
			parentObject = (VectorSelectableNode)root.getObjectAtPosition(parentPosition[i]);

			// Default to adding to end if preferredIndex == -1 or if preferredIndex is invalid:
			int index = preferredindex;
			if((index < 0) || (index > parentObject.getRealChildCount()))
				index = parentObject.getRealChildCount();
            // Add the children, starting with the last one (so that they end in the correct order).
            for(int childIndex = child[i].length -  1; childIndex >= 0; childIndex--)
            {
				// The stored clone itself goes into the tree, so its ID after insertion is the one
				// recorded below.
				VectorSelectableNode node = (VectorSelectableNode)child[i][childIndex];
        	    if(parentObject instanceof VisualCanvas)
    	    		((VisualCanvas)parentObject).insert((VectorSelectableNode)child[i][childIndex], index, center);
    			else
					parentObject.insert((VectorSelectableNode)child[i][childIndex], index);
            }

			while(root.getParent() != null)
				root = (VectorSelectableNode)root.getParent(); // Document root
			// IDs are recorded, and children written back to Files, only when the parent has an ID
			// or is the document root. For any other parent the children stay as live nodes.
			if((root != null) && ((parentObject.getID() != -1) || (root == parentObject)))
			{
				// When the document root is added to an object, the document root will have an ID of -1
				// and the docRoot variable will equal the parent object.
				parentObject = null;
				// The first run records each child's ID. Later runs reassign the recorded IDs so
				// that undo can look the nodes up again.
				boolean idsWereDefined = true;
				if(addedObjectIDs[i] == null)
				{
					idsWereDefined = false;
					addedObjectIDs[i] = new long[child[i].length];
				}
				for(int childIndex = 0; childIndex < child[i].length; childIndex++)
				{
					if(!idsWereDefined)
		                addedObjectIDs[i][childIndex] = ((VectorSelectableNode)child[i][childIndex]).getID();
					else
					{
						// Once an object's ID has been set, it should never be reset.  Otherwise,
						// if we do: Undo, Redo, Undo, Redo, Undo, we will remove the cloned objects
						// from the tree and then reset their ID so they are no longer considered a
						// part of the tree and we will get an IllegalArgumentException when we attempt
						// to add them to the tree in the last redo.
						((VectorSelectableNode)child[i][childIndex]).requestID(addedObjectIDs[i][childIndex]);
					}
					if(files[childIndex] != null)
						child[i][childIndex] = files[childIndex];
					else
			            child[i][childIndex] = writeObject(child[i][childIndex]);
				}
			}
		}
	}
	long[][] addedObjectIDs = null;
    public void undoWork()
    {
		VectorSelectableNode root = (VectorSelectableNode)getDocumentRoot(); // Local root
		while(root.getParent() != null)
			root = (VectorSelectableNode)root.getParent(); // Document root
		for(int i = 0; i < parentObjects.length; i++)
		{
			VectorSelectableNode node = parentObjects[i];
			// Use the parents in the original shadow tree:
			VectorSelectableNode objectAtPosition = (VectorSelectableNode)root.getObjectAtPosition(parentPosition[i]);
            // Children still held as nodes are saved directly. The others are looked up by
            // recorded ID and saved, so redo reinserts their current state.
            for(int childIndex = child[i].length -  1; childIndex >= 0; childIndex--)
            {
				File file = null;
				if(child[i][childIndex] instanceof VectorSelectableNode)
				{
				    file = writeObject(child[i][childIndex]);
				    ((VectorSelectableNode)child[i][childIndex]).removeFromParent();
				}

				VectorSelectableNode obj = null;
				if(!(child[i][childIndex] instanceof VectorSelectableNode))
					obj = (VectorSelectableNode)root.getObjectID(addedObjectIDs[i][childIndex]);

				if(file != null)
				    child[i][childIndex] = file;
				else
					child[i][childIndex] = writeObject(obj);
			}
			long[] objids = addedObjectIDs[i];
			for(int childIndex = 0; objids != null && childIndex < objids.length; childIndex++)
			{
				// Remove the objects that were added:
	            Object obj;
		            obj = root.getObjectID(addedObjectIDs[i][childIndex]);
	            if(obj instanceof VectorSelectableNode)
	            	((VectorSelectableNode)obj).removeFromParent();
			}
		}
    }
}
