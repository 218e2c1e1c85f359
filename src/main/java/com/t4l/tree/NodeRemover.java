/*
 * Detaches a node from its parent. When a DefaultTreeModel is given, removal goes through it so
 * tree listeners are notified; otherwise the parent is changed directly. The constructor rejects
 * null and non-mutable nodes right away, but the parent is only checked when run() executes.
 */
package com.t4l.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

class NodeRemover implements Runnable
{
	DefaultTreeModel model;
	MutableTreeNode node;

	public NodeRemover (DefaultTreeModel model, TreeNode node)
	{
		if (node == null)
			throw new NullPointerException ("No node provided.");
		if ( ! (node instanceof MutableTreeNode)) {
			System.err.println ("node.getClass().getName()="+node.getClass().getName());
			throw new ClassCastException ("Cannot remove a node from its parent, because the node is not a MutableTreeNode.");
		}
		this.model = model;
		this.node = (MutableTreeNode) node;
	}

	public void run()
	{
		// Without a model, the node is removed from its parent's child list and its parent link is
		// cleared, and no events are fired.
		if (model == null) {
			TreeNode parent = node.getParent();
			if (parent == null)
				throw new NullPointerException ("No parent provided.");
			if ( ! (parent instanceof MutableTreeNode)) {
				System.err.println ("parent.getClass().getName()="+parent.getClass().getName());
				throw new ClassCastException ("Cannot remove a node from its parent, because the parent is not a MutableTreeNode.");
			}
			MutableTreeNode p = (MutableTreeNode) parent;
			p.remove (node);
			node.setParent (null);
		} else {
			model.removeNodeFromParent (node);
		}
	}
}
