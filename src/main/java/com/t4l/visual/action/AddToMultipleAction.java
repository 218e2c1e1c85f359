package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;

import java.io.File;

/**
 * Inserts clones of the given children into one or more parents. Each parent is found again by its
 * tree position, which lets the action work against the document root's copy of the tree.
 */
public class AddToMultipleAction extends Action
{
	/**
	 * TYPE_CLONED and TYPE_DRAGGED share the value 2, so getType() cannot tell them apart.
	 */
	public static final int TYPE_NORMAL = 0, TYPE_PASTED = 1, TYPE_CLONED = 2, TYPE_DRAGGED = 2;
	int type; // Copy, cut and paste or cloning...
	VectorSelectableNode[] parentObjects; // [InsertInto]
	Object[] selection; // [].  A clone of the selection
    int[][] parentPosition; // [InsertInto][].  These can be used to track down the appropriate parent objects in this.root.
    Object[] child; // [ByAdopting]. Can be a VectorSelectableNode or File if the VectorSelectableNode has been written to disk.
    int preferredindex;
	public boolean abortIfLocked()
	{
		return false;
	}
	boolean center = true;
	public AddToMultipleAction(DocumentEditor docEditor,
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
        // A null entry means no IDs have been recorded for that parent yet. The first doWork fills
        // it in.
        addedObjectIDs = new long[parent.length][];
        for(int i = 0; i < parent.length; i++)
			addedObjectIDs[i] = null;
		this.parentObjects = parent;
		super.setDocumentRoot((VectorSelectableNode)parent[0].getRoot());
        this.child = new Object[child.length];
		for(int j = 0; j < child.length; j++)
			this.child[j] = child[j].clone();
		this.center = center;
        this.preferredindex = index;
        this.type = type;
    }
	public AddToMultipleAction(DocumentEditor docEditor,
							   VectorSelectableNode parent,
							   SelectableTreeNode[] child,
							   int index,
							   boolean center,
							   int type)
    throws LockedException
    {
    	this(docEditor, new VectorSelectableNode[] { parent }, child, index, center, type);
    }
	public AddToMultipleAction(DocumentEditor docEditor,
							   VectorSelectableNode parent,
							   SelectableTreeNode[] child,
							   boolean center,
							   int type)
    throws LockedException
    {
    	this(docEditor, parent, child, parent.getRealChildCount(), center, type);
    }
	public AddToMultipleAction(DocumentEditor docEditor,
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
    	VectorSelectableNode root = getDocumentRoot(); // Local root
    	// Between runs, children are stored as Files. This loop reads them back into nodes and
    	// remembers each File so it can be reused at the end without writing a new one.
    	File[] files = new File[child.length];
		for(int childIndex = 0; childIndex < child.length; childIndex++)
			if(child[childIndex] instanceof File)
			{
				files[childIndex] = (File)child[childIndex];
				child[childIndex] = readObject((File)child[childIndex]);
			}
		for(int i = 0; i < parentObjects.length; i++)
		{
			VectorSelectableNode parentObject = parentObjects[i];
			// Use the parents in the local shadow tree:
			parentObject = (VectorSelectableNode)root.getObjectAtPosition(parentPosition[i]);

			// Default to adding to end if preferredIndex == -1 or if preferredIndex is invalid:
			int index = preferredindex;
			// A negative or out-of-range index means the children are appended at the end.
			if((index < 0) || (index > parentObject.getRealChildCount()))
				index = parentObject.getRealChildCount();

			boolean idsWereDefined = true;
			while(root.getParent() != null)
				root = (VectorSelectableNode)root.getParent(); // Document root
			// IDs are recorded only once per parent, on the first doWork into a parent that has an
			// ID, or into the document root, whose ID is -1. Later redos reuse those IDs, so undo
			// can find the nodes again.
			if((root != null) && ((parentObject.getID() != -1) || (root == parentObject)) && (addedObjectIDs[i] == null))
			// When the document root is added to an object, the document root will have an ID of -1
			// and the docRoot variable will equal the parent object.
			{
				// Prepare to record the IDs of the objects we insert.
				idsWereDefined = false;
				addedObjectIDs[i] = new long[child.length];
			}
            // Add the children, starting with the last one (so that they end in the correct order).
            for(int childIndex = child.length -  1; childIndex >= 0; childIndex--)
            {
            	// The node is cloned for each parent, so every parent gets its own copy and the
            	// stored child stays detached.
            	VectorSelectableNode node = (VectorSelectableNode)((VectorSelectableNode)child[childIndex]).clone();
        	    if(parentObject instanceof VisualCanvas)
    	    		((VisualCanvas)parentObject).insert(node, index, center);
    			else
					parentObject.insert(node, index);
				// Since a new object has been created with a new ID, we need to set its ID if we undo this action:
				if(!idsWereDefined)
	                addedObjectIDs[i][childIndex] = node.getID();
				else if(addedObjectIDs[i] != null)
				{
					// Reset the id to match the id number used on the prior doWork:
					node.requestID(addedObjectIDs[i][childIndex]);
				}
            }

			if((root != null) && ((parentObject.getID() != -1) || (root == parentObject)))
			{
				// When the document root is added to an object, the document root will have an ID of -1
				// and the docRoot variable will equal the parent object.

				// Once an object's ID has been set, it should never be reset.  Otherwise, if we do: Undo,
				// Redo, Undo, Redo, Undo, we will remove the cloned objects from the tree and then reset
				// their ID so they are no longer considered a part of the tree and we will get an IllegalArgumentException
				// when we attempt to add them to the tree in the last redo.
				parentObject = null;
			}
		}
		// Every child is stored as a File again before returning, so the next doWork or undoWork
		// sees the same representation.
		for(int childIndex = child.length -  1; childIndex >= 0; childIndex--)
			if(files[childIndex] != null)
				child[childIndex] = files[childIndex];
			else
	            child[childIndex] = writeObject(child[childIndex]);
	}
	long[][] addedObjectIDs = null;
    public void undoWork()
    {
		VectorSelectableNode root = getDocumentRoot(); // Local root
		while(root.getParent() != null)
			root = (VectorSelectableNode)root.getParent(); // Document root
		for(int i = 0; i < parentObjects.length; i++)
		{
			VectorSelectableNode node = parentObjects[i];
			// Use the parents in the original shadow tree:
			VectorSelectableNode objectAtPosition = (VectorSelectableNode)root.getObjectAtPosition(parentPosition[i]);
            // Any child still held as a node is saved to a File. Otherwise the inserted node is
            // looked up by its recorded ID and saved. This keeps the stored state at the point of
            // undo.
            for(int childIndex = child.length -  1; childIndex >= 0; childIndex--)
            {
				File file = null;
				if(child[childIndex] instanceof VectorSelectableNode)
				    file = writeObject(child[childIndex]);

				VectorSelectableNode obj = null;
				if(!(child[childIndex] instanceof VectorSelectableNode))
					obj = root.getObjectID(addedObjectIDs[i][childIndex]);

				if(file != null)
				    child[childIndex] = file;
				else
					child[childIndex] = writeObject(obj);
            }
			long[] objids = addedObjectIDs[i];
			// The inserted nodes are removed by the IDs recorded in doWork. An ID that no longer
			// resolves to a node is skipped.
			for(int childIndex = 0; childIndex < objids.length; childIndex++)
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
