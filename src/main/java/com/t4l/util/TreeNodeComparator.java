/*
 * Orders Swing tree nodes in preorder: an ancestor sorts before its descendants, and siblings sort
 * by child index. It builds a root-to-node array for each node and walks both arrays together
 * until they differ or one ends. Nodes without a common root throw a `RuntimeException` after both
 * paths are printed.
 */
package com.t4l.util;

import java.util.Comparator;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeNodeComparator implements Comparator {
    /**
     * The comparator holds no state, so this one instance can serve every sort.
     */
    public static TreeNodeComparator comparator = new TreeNodeComparator();
    public int compare(Object o1, Object o2) {
        if(o1 == o2) return 0;
        int s1 = 0;
        int s2 = 0;
        
        TreeNode n1 = (TreeNode)o1;
        TreeNode n2 = (TreeNode)o2;
        
        /* Compute root-to-node arrays for both nodes */
        TreeNode t;
        // First counts each node's depth, including itself, so the path arrays can be sized
        // exactly.
        for(t = n1; t != null; t = t.getParent()) s1++;
        for(t = n2; t != null; t = t.getParent()) s2++;
        TreeNode[] path1 = new TreeNode[s1];
        TreeNode[] path2 = new TreeNode[s2];
        s1 = 0;
        for(t = n1; t != null; t = t.getParent()) {
            // Fills each array from the end so that index 0 is the root and the last index is the
            // node itself.
            path1[path1.length - s1 - 1] = t;
            s1++;
        }
        s2 = 0;
        for(t = n2; t != null; t = t.getParent()) {
            path2[path2.length - s2 - 1] = t;
            s2++;
        }
        
        try {
            for(int i = 0; ; i++) {
                // When both paths share this node and one path ends here, that node is an ancestor
                // of the other and sorts first. For example, root-A against root-A-B gives -1.
                if(path1[i] == path2[i])
                    if(path2.length == i + 1 && path1.length == i + 1) return 0;
                    else if(path2.length == i + 1) return 1;
                    else if(path1.length == i + 1) return -1;
                    else ;
                else if(i==0) {
                    System.err.println(new TreePath(path1));
                    System.err.println(new TreePath(path2));
                    throw new RuntimeException("These nodes belong to different trees.");
                } else {
                    // At the first level where the paths differ, both nodes are children of
                    // `path1[i-1]`. For example, child indexes 0 and 2 give -1.
                    TreeNode parent = path1[i-1];
                    int i1 = parent.getIndex(path1[i]);
                    int i2 = parent.getIndex(path2[i]);
                    if(i1 < i2) return -1;
                    if(i1 > i2) return 1;
                    if(i1 == i2) return 0;
                }
            }
        } catch(RuntimeException e) {
            // Prints both paths for any runtime failure in the walk, then rethrows the same
            // exception.
            System.err.println(new TreePath(path1));
            System.err.println(new TreePath(path2));
            throw(e);
        }
    }
}
