/*
 * Inserts a child node under a TreePosition's parent, either directly after the position's sibling
 * or at index 0 when the sibling is null. It is a Runnable, so the caller can run it on a chosen
 * thread and then read finalPosition. The constructor checks the arguments before run() starts.
 * run() does nothing when the child already sits in the requested slot, and it refuses to move a
 * node into its own subtree. When the parent rejects the child, it can try ancestors instead,
 * through TreePosition.insertNode. After run(), finalPosition holds the position actually used, or
 * null when no insertion was made.
 */
package com.t4l.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class NodeInserter implements Runnable
{
	DefaultTreeModel model;
	MutableTreeNode child;
	TreePosition position;

	boolean adjustToFit;
	/**
	 * Stays null until run() succeeds or finds the child already in place, so null after run()
	 * means nothing was inserted.
	 */
	TreePosition finalPosition = null;

	public NodeInserter (DefaultTreeModel model, MutableTreeNode child, TreePosition position, boolean adjustToFit)
	{
		this.model = model;
		this.child = child;
		this.position = position;
		this.adjustToFit = adjustToFit;

		// A null child is only reported here, not rejected; run() later returns at once and leaves
		// finalPosition null.
		if (child == null) {
			System.err.println ("TreePosition: Attempt to insert null child...");
			Thread.dumpStack();
		}
		if (child == position.parent) {
			System.err.println ("TreePosition: Child/Parent: "+child);
			TreePosition.println(child);
			throw new RuntimeException ("Attempt to insert a node into itself.");
		}
		if (position.parent == null)
			throw new RuntimeException ("The parent of a TreePosition should not be null."
				+ "  It may be the root of a TreeModel, or any of its children.");
	}

	public void run()
	{
		int k;

		if (child == null)
			return;

		// Asking to place the child after itself counts as already in place, with no change to the
		// tree.
		if (position.sibling == child) {
			finalPosition = position;
			return;
		}

		// k is the child's current index under the target parent, or -1 when it is not one of that
		// parent's children.
		k = position.parent.getIndex (child);

		if (k >= 0) {
			if (k == 0 && position.sibling == null) {
				finalPosition = position;
				return;
			}
			// For example, with the sibling at index 2 and the child at index 3, the child already
			// follows the sibling, so nothing moves.
			if (position.sibling != null && k == position.parent.getIndex (position.sibling) + 1) {
				finalPosition = position;
				return;
			}
		}

		// Guards against making a cycle, as the exception message states; the check runs only
		// after the no-move cases above.
		if (TreePosition.parentContains (child, position.parent))
			throw new RuntimeException ("Illegal attempt to insert a node into a subtree of itself.");

		// With adjustToFit set, climbs from the target parent toward the root. branch is the
		// ancestor one level below tempParent, so the first pass, where branch is null, never
		// retries the original parent. When an ancestor accepts the child, the child goes right
		// after branch. For example, with parent P under G, a G that accepts puts the child into G
		// just after P. The nested insertNode call passes false so it cannot climb again, and any
		// exception is logged while the climb goes on.
		if ( ! (TreePosition.canAcceptChild (position.parent, child, true))) {
			if (adjustToFit) {
				MutableTreeNode tempParent = position.parent;
				MutableTreeNode branch = null;
				while (tempParent != null) {
					try {
						if (branch != null && TreePosition.canAcceptChild(tempParent, child, true)) {

							TreePosition p = TreePosition.forSibling (branch);

							// this is recursive, but it should be ok
							p = p.insertNode (child, model, false);

							if (p != null) {
								finalPosition = p;
								return;
							}
						}
					} catch (Exception e) {
						System.err.println ("TreePosition: Attempt to insert \""+child+"\" into \""+tempParent+"\" failed.");
					}

					branch = tempParent;
					// The climb ends at the root, or at a parent that is not a MutableTreeNode.
					if (tempParent.getParent() instanceof MutableTreeNode)
						tempParent = (MutableTreeNode) tempParent.getParent();
					else
						tempParent = null;
				}

				System.err.println ("We're still in the insertNode() method, but no match was found.");
				finalPosition = null;
				return;

			} else {
				System.err.println ("We're still in the insertNode() method, and adjustToFit wasn't on.");
				finalPosition = null;
				return;
			}
		}

		// index stays 0 when there is no sibling, which puts the child first.
		int index = 0;

		try {
			TreeNode childParent = child.getParent();
			boolean suspended = false;

			try {
				if (childParent != null) {
					// suspend list data events while the child is moved within the same parent

					if (childParent == position.parent
						&& childParent instanceof VectorSelectableNode) {
						// Events from the shared parent are paused for a move inside the same
						// parent; the finally block resumes them even when the insertion throws.
						suspended = true;
						((VectorSelectableNode) childParent).suspendListDataEvents();
					}

					// The child is removed only if its parent actually lists it, checked through
					// the model or directly on the node.
					if ( (model != null && model.getIndexOfChild (childParent, child) != -1)
						|| childParent.getIndex (child) != -1)
						TreePosition.removeNodeFromParent (model, child);
				}

				// The index is read after the removal, so a child moved from in front of its
				// sibling is counted correctly. For example, moving C after A in [C, A, B] gives
				// [A, B] after removal, index 1, and then [A, C, B].
				if (position.sibling != null)
					index = position.sibling.getParent().getIndex (position.sibling) + 1;

				// Going through the model fires insertion events for the tree's listeners; the
				// direct insert fires none.
				if (model != null)
					model.insertNodeInto (child, position.parent, index);
				else
					position.parent.insert (child, index);
			} finally {
				if (suspended)
					((VectorSelectableNode) childParent).resumeListDataEvents();
			}

			if (model != null) {
				int u = -1;

				// okay, so we deal with VectorSelectableNodes only
				if (position.parent instanceof VectorSelectableNode)
					((VectorSelectableNode) position.parent).getRealChildCount();

				// When the parent is a root, there is no sibling, and the child became its only
				// child, nodeStructureChanged makes the views reload the parent's whole structure.
				u = position.parent.getChildCount();

				// if the parent node doesn't have a node data structure inside it,
				// then do the equivalent of a reloadData()
				if (position.parent.getParent() == null && position.sibling == null && u == 1)
					model.nodeStructureChanged (position.parent);
			}

			finalPosition = position;

			return;
		} catch (RuntimeException e) {
			// Runtime failures are logged with the index and a dump of the parent's tree, then
			// rethrown. finalPosition is not set on this path.
			boolean describeError = false;

			if (true) {
				describeError = true;
				if (child != null && position.sibling != null && position.parent != null) System.err.println ("An error occurred while trying to insert "+child+" ("+child.getClass().getName()+") into "+position.parent+" ("+position.parent.getClass().getName()+") at index "+index+".  TreePosition = "+this+" sibling.getParent()="+position.sibling.getParent());
				}
			if (describeError) {
				System.err.println ("new trace:\n");
				TreePosition.println (position.parent);
				}
			throw e;
		}
	}
}
