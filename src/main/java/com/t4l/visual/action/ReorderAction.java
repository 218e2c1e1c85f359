/*
 * Moves tree nodes to a new position and supports undo and redo by taking snapshots of the tree
 * state under an ancestor of the moved nodes. The constructor climbs from the nodes' common parent
 * to that ancestor, records its tree state before the move and keeps the ancestor by ID. The first
 * doWork inserts the nodes, restores the earlier state with extra flags and snapshots the result.
 * Later doWork and undoWork calls only restore the after or before snapshot on the ancestor,
 * looked up again by ID.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class ReorderAction extends Action {
	
	Object treeStateBefore; // This must be restored before each undo
	Object treeStateAfter;  // This must be restored before each redo
	long commonParentID;
	JTree tree;
	
	transient TreePosition position; // Only used for first doWork()
	transient TreeNode[] nodes;
	
	public ReorderAction(DocumentEditor docEditor, TreeNode[] nodes, TreePosition position, JTree tree) throws LockedException {
		super(docEditor, nodes);
		// Starts from the parent of the common parent that findCommonParent returns. It climbs one
		// more level if that node has a parent and is not the tree's root, then one more level if
		// the result still has a parent.
		VectorSelectableNode commonParent = (VectorSelectableNode)TreePosition.findCommonParent(nodes).getParent();
		if (commonParent.getParent() != null && commonParent != tree.getModel().getRoot()) commonParent = (VectorSelectableNode)commonParent.getParent();
		if (commonParent != null && commonParent.getParent() != null) commonParent = (VectorSelectableNode)commonParent.getParent();
		treeStateBefore = commonParent.createTreeState(tree);
		commonParentID = commonParent.getID();
		this.position = position;
		this.nodes = nodes;
		this.tree = tree;
	}
	
	public boolean isVisual() {
		return ChangeOrderAction.isVisual(getChangedObjects());
	}
	
	protected void doWork() throws java.lang.Exception {
		VectorSelectableNode commonParent = getDocumentRoot().getObjectID(commonParentID);
		if (treeStateAfter == null) {
	
			// Every node is inserted at the same position, working from the last node to the
			// first.
			for (int i = nodes.length - 1; i >= 0; i--) this.position.insertNode((MutableTreeNode)nodes[i], (DefaultTreeModel)tree.getModel(), true);
			// The nodes and target position are needed only for this first run; later runs use the
			// saved snapshots.
			nodes = null;
			position = null;
			
			commonParent.restoreTreeState(treeStateBefore, tree, false, true, true);
		
			// Save this state so redo() can work
			treeStateAfter = commonParent.createTreeState(tree);
		} else {
			// On a redo only the saved after state is restored, and no nodes are moved by hand.
			commonParent.restoreTreeState(treeStateAfter, tree);
		}
	}
	
	protected void undoWork() throws java.lang.Exception {
		VectorSelectableNode commonParent = getDocumentRoot().getObjectID(commonParentID);
		commonParent.restoreTreeState(treeStateBefore, tree);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

}
