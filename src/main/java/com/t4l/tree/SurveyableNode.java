package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that can be asked, before a node is moved or dropped into it,
 * whether it takes that node as a child.
 */
public interface SurveyableNode extends MutableTreeNode {
	/** Whether the given node may become a child of this node. */
	public boolean canAcceptChild(TreeNode child);
}
