/*
 * Orders tree nodes by their child index under one fixed parent, so sorting a set of its direct
 * children yields their order in that parent; any node not directly under it raises
 * IllegalArgumentException.
 */
package com.t4l.tree;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

/**
	A comparator to tell whether two tree nodes are "sibling greater" or "sibling less" to one another.
*/
public class TreeOrderComparator implements Comparator {

    TreeNode parent;
    public TreeOrderComparator(TreeNode parent) {
        this.parent = parent;
    }

    public int compare(Object obj1, Object obj2) {
        int i1 = parent.getIndex((TreeNode)obj1);
        int i2 = parent.getIndex((TreeNode)obj2);
        if (i1 == -1 || i2 == -1)
            throw new IllegalArgumentException("Cannot sort these objects, the current TreeOrderComparator is using a different parent node.");
        // Indices are both non-negative, so subtraction cannot overflow; for example, indices 2
        // and 5 give -3, placing the first node earlier.
        return i1-i2;
    }
    /**
     * The two-argument signature overloads rather than overrides Comparator.equals(Object).
     */
    public boolean equals(Object obj1, Object obj2) {
        int i1 = parent.getIndex((TreeNode)obj1);
        int i2 = parent.getIndex((TreeNode)obj2);
        if (i1 == -1 || i2 == -1)
            throw new IllegalArgumentException("Cannot sort these objects, the current TreeOrderComparator is using a different parent node.");
        if (i1 == i2) return true;
        return false;
    }

}
