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

/**
 * Wraps the selected members in one new group at the position of the lowest member; undo restores
 * them from saved copies.
 */
public class GroupAction extends Action {

	/*
	 * 1 - Collect original tree info
	 * 2 - Save the items in the tree structure somehow
	 * 3 - Compute common parent
	 * 4 - Remove the items from the tree structure somehow
	 * 5 - Construct a group, and insert it into the tree
	 */
	
	long[] ids;
	
	ChildData[] originals;

	public static VisualMember[] isolateVisualMembers(Object[] obj) {
		int ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				ctr++;
			}
		}
		VisualMember m[] = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < obj.length; i++) {
			if (obj[i] instanceof VisualMember) {
				m[ctr++] = (VisualMember)obj[i];
			}
		}
		return m;
	}

	public GroupAction(DocumentEditor docEditor) throws LockedException {
		this(docEditor, docEditor.getSelectionModel().getSelection());
	}

	public GroupAction(DocumentEditor docEditor, Object[] obj) throws LockedException {
		// Only visual members take part; anything else in the selection is dropped.
		super(docEditor, isolateVisualMembers(obj));
		obj = getChangedObjects();
		if (obj.length == 0) throw new IllegalArgumentException("There are no VisualMembers in the current selection.");
	}

	/**
	 * Set on the first doWork; on redo the new group asks for the same ID so later references
	 * still resolve.
	 */
	long newGuyID = -1;
	
	protected void doWork() throws Exception {
		/*
		 * 1 - Move all child data to hard place, such as a file
		 * 2 - Remove all child data
		 * 3 - Create new group
		 * 4 - Insert new group into parent
		 */
		Object[] obj = getChangedObjects();
		if (ids != null) {
			obj = new Object[ids.length];
			for (int i = 0; i < ids.length; i++) {
				obj[i] = getDocumentRoot().getObjectID(ids[i]);
			}
		}
		this.originals = new ChildData[obj.length];
		for (int i = 0; i < obj.length; i++) {
			originals[i] = new ChildData((VisualMember)obj[i]);
		}

		// The canvas comes from the first member, so all members are assumed to share it.
		VisualCanvas vc = ((VisualMember)obj[0]).getCanvas();
		obj = ((SelectableTreeNode)((SelectableTreeNode)obj[0]).getParent()).sortChildren(obj);
		// Index of the top member minus the members below it; for members at 1, 3 and 4 this gives
		// 4 - 2 = 2.
		int highestIndex = vc.getIndex((VisualMember)obj[obj.length - 1]) - (obj.length - 1);

		// Finished finding things, so remove the originals...
		for (int i = originals.length - 1; i >= 0; i--) {
			// Removed from last to first so that the indexes stay right when the nodes are
			// reinserted in forward order.
			originals[i].remove();
		}

		// Built from the sorted, already detached members.
		VisualGroup newGroup = VisualGroup.createGroup(obj);
		if (newGuyID == -1) {
			newGuyID = newGroup.getID();
		} else {
			newGroup.requestID(newGuyID);
		}
		
		vc.insert(newGroup, highestIndex, false);
		
		setSelectionAfterAction(new Object[] { newGroup });
	}

	protected void undoWork() throws Exception {
		/*
		 * 1 - Remove the new group
		 * 2 - Reinsert original child data in original places
		 */
		Object[] theGroup = getSelectionAfterAction();
		VisualCanvas vc = ((VisualGroup)theGroup[0]).getCanvas();
		vc.remove(((VisualGroup)theGroup[0])); // TODO: Need to check here to see if it's still valid
		Object[] newSelection = new Object[originals.length];
		ids = new long[originals.length];
		for (int i = 0; i < originals.length; i++) {
			Object c = originals[i].reinsert();
			newSelection[i] = c;
			ids[i] = originals[i].childID;
		}
		setSelectionBeforeAction(newSelection);
		// Cleared so that the next doWork records fresh ChildData.
		originals = null;
	}

	// Never concatenate with an earlier action.
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}
	
	/**
	 * Stores IDs rather than references so that it works across undo and redo.
	 */
	class ChildData {
		long parentID;
		long childID;
		File childFile;
		int index;

		public ChildData(SelectableTreeNode child) {
			parentID = ((VectorSelectableNode)(SelectableTreeNode)child.getParent()).getID();
			childID = ((VectorSelectableNode)child).getID();
		}
		
		public void remove() {
			VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			// A parent that can no longer be found falls back to the document root.
			if (parent == null) parent = getDocumentRoot();
			int i = parent.getIndex(child);
			if (i != -1) index = i;

			child.removeFromParent();

			// The first saved copy is kept across redos.
			if (childFile == null) childFile = writeObject(child);
		}

		public SelectableTreeNode reinsert() {
			VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
			if (parent == null) parent = getDocumentRoot();
			VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);

			if (parent instanceof VisualCanvas) {
				((VisualCanvas)parent).insert(child, index, false);
			} else {
				parent.insert(child, index);
			}

			// Asks for the old ID; the ID actually granted is stored for later use.
			child.requestID(childID);
			childID = child.getID();
			
			return child;
		}
	}
	
}
