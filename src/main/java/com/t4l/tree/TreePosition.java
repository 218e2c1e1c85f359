package com.t4l.tree;

import com.t4l.error.ErrorManager;

import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
	A utility class for maintaining complex, two-parameter positions within a GUI tree
*/
public class TreePosition
{
    /**
     * This field is public and mutable, and nothing here reads or writes it.
     */
    public static boolean reportedArrayIndexException = false;


    /**
        Creates tree position which appends to the end of the given node. 
    */
    public static TreePosition forNewChild(MutableTreeNode node) {
        TreePosition p = new TreePosition();
        p.parent = node;
        // A position is a parent plus the sibling it comes after. A null sibling means the
        // position is before the first child, so an empty parent leaves sibling null.
        if (getChildCount(p.parent) > 0)
            p.sibling = (MutableTreeNode)p.parent.getChildAt(getChildCount(p.parent)-1);
        return p;
    }

    private static int getChildCount(TreeNode t) {
        if (t instanceof VectorSelectableNode) 
            return ((VectorSelectableNode)t).getRealChildCount();
        else return t.getChildCount();
    }
    /**
        Puts the child at the given child index. This does 
        not check the validity of the index value. 
    */
    public static TreePosition forChildIndex(MutableTreeNode parent, int index) {
        TreePosition p = new TreePosition();
        p.parent = parent;
        if (index == 0) {
            p.sibling = null;
        } else {
            // The sibling is the child before index. For example, index 2 gives sibling
            // getChildAt(1). An index outside 1..childCount throws from getChildAt.
            p.sibling = (MutableTreeNode)parent.getChildAt(index-1);
        }
        return p;
    }


    /** 
        Returns the deepest common ancestor of the given nodes.
    
        If there is no common parent, this raises an exception. 
    */
    public static TreeNode findCommonParent(TreeNode[] nodes) {
        // An empty array throws ArrayIndexOutOfBoundsException. With one node, that node itself is
        // returned.
        TreeNode d = nodes[0];
        for (int i=1;i<nodes.length;++i)
            d = findCommonParent(d, nodes[i]);
        return d;
    }

    public static TreeNode findCommonParent(TreeNode a, TreeNode b) {
        TreePath p1 = getPath(a);
        TreePath p2 = getPath(b);

        // Both paths start at their root, so the deepest shared index below min is the common
        // ancestor. If the roots differ, nothing matches and the method throws.
        int min = Math.min(p1.getPathCount(), p2.getPathCount());

        for (int i=min-1; i>=0; --i) {
            if (p1.getPathComponent(i) == p2.getPathComponent(i)) {
                return (TreeNode)p1.getPathComponent(i);
            }
        }
        throw new IllegalArgumentException("The nodes provided did not appear to come from the same tree.");
    }

    public static TreePosition forPreviousSibling(MutableTreeNode node) {
        TreePosition p = new TreePosition();
        // A node with no parent causes a NullPointerException when getIndex is called.
        p.parent = (MutableTreeNode)node.getParent();
        int i = p.parent.getIndex(node);
        if (i == 0) {
            p.sibling = null;
        }
        else {
            p.sibling = (MutableTreeNode)p.parent.getChildAt(i-1);
        }
        return p;
    }
    /**
        Finds where the node provided would be placed, in a parent-order sense, if 
        the node were NOT there. 
    */
    public static TreePosition forNode(MutableTreeNode node) {
        TreePosition p = new TreePosition();
        p.parent = (MutableTreeNode)node.getParent();
        if (p.parent != null) {
            for (int i=0;i<getChildCount(p.parent);++i) {
                // When node is not among the real children, sibling stays null. That result looks
                // the same as a position at the front.
                if (p.parent.getChildAt(i) == node && i > 0) {
                    p.sibling = (MutableTreeNode)p.parent.getChildAt(i-1);
                }
                else if (p.parent.getChildAt(i) == node && i == 0) {
                    p.sibling = null;
                }
            }
        }
        return p;
    }

    /**
        Returns a position in the node's parent whose sibling is the node itself,
        i.e. the position directly after the node.  Compare {@link TreePosition#forNode},
        which uses the node immediately before it.
    */
    public static TreePosition forSibling(MutableTreeNode node) {
        TreePosition p = new TreePosition();
        p.parent = (MutableTreeNode)node.getParent();
        p.sibling = node;
        return p;
    }
	
    public Object clone() {
        return new TreePosition(this);
    }

    public TreePosition(TreePosition p) {
        setPosition(p.sibling, p.parent);
    }

    public TreePosition() {
    }

    /**
        Stores references to the given objects.
    */
    public void setPosition(MutableTreeNode sibling, MutableTreeNode parent) {
        this.sibling = sibling;
        this.parent = parent;
    }
	
    public MutableTreeNode sibling;
    public MutableTreeNode parent;
	
    public String toString() {
        return "[parent=\""+parent+"\", sibling=\""+sibling+"\"]";
    }

    public static Object insertionLock = new Object();

    /**
        Inserts the node at this position, on the event dispatch thread.

        If waiting for the event dispatch thread fails, the insertion is run on the
        current thread instead.

        @return the position the node was finally inserted at.
    */
    public TreePosition insertNode(MutableTreeNode child, javax.swing.tree.DefaultTreeModel model, boolean adjustToFit) {
        NodeInserter r = new NodeInserter(model, child, this, adjustToFit);
        // On the event dispatch thread the insert runs directly, because invokeAndWait cannot be
        // called from that thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return r.finalPosition;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e) {
            ErrorManager.println(e);
            // If the wait is interrupted or the inserter throws, the run is repeated on the
            // calling thread. An inserter that already ran partly may then run a second time.
            r.run();
        }
        return r.finalPosition;
    }

    public static void removeNodeFromParent(javax.swing.tree.DefaultTreeModel model, MutableTreeNode node) {
        Runnable r = new NodeRemover(model, node);
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e) {
            ErrorManager.println(e);
            // Same fallback as insertNode: after an error, the removal is retried on the calling
            // thread.
            r.run();
        }
    }
    /**
        Convenience/consistency method for {@link SurveyableNode}, which actually
        checks <B>parent</B>, and just returns a boolean.
        
        This method first checks if <B>parent</B> is a MutableTreeNode.
        If it is not, the result is false.  Next, if <B>parent</B> is a {@link SurveyableNode}
        the method returns {@link SurveyableNode#canAcceptChild}. Otherwise,
        the method returns <B>giveBenefitOfDoubt</B>.
        
    */
    public static boolean canAcceptChild(TreeNode parent, TreeNode child, boolean giveBenefitOfDoubt) {
        // A parent that is not mutable can never take children, whatever giveBenefitOfDoubt says.
        if (!(parent instanceof MutableTreeNode)) return false;
        if (parent instanceof SurveyableNode)
            return ((SurveyableNode)parent).canAcceptChild(child);
        return giveBenefitOfDoubt;
    }

    public static String describeTreeNode(TreeNode node, String offset) {
        if (node == null)
            return "< null node >";
        String s = offset+"\t"+node;
        if (node instanceof VectorSelectableNode) {
            s += " id = "+((VectorSelectableNode)node).getID();
        }
        s += " ("+node.getClass().getName()+")";
        if (node instanceof VectorSelectableNode) {
            s += " uniqueID = "+((VectorSelectableNode)node).getUniqueID();
			if (((VectorSelectableNode)node).isSelected()) 
				s+=" [selected]";
        }
        s+="\n";
        for (int i=0;i<getChildCount(node);++i) {
            s += describeTreeNode(node.getChildAt(i), offset+"\t");
        }
        return s;
    }

    public static String describeTreeNode(TreeNode node) {
        // Lists only the direct children, numbered from 1. "+-" marks a leaf and ">-" marks a
        // child that has children of its own.
        String s = "\t"+node+"\n";
		
        for (int i=0;i<getChildCount(node);++i) {
            TreeNode child = node.getChildAt(i);
            String id = "";
            if (child instanceof VectorSelectableNode)
                id = " id = "+((VectorSelectableNode)child).getID();
            if (child.isLeaf())
                s += ((i+1)+"\t +- "+child+id+"\n");
            else s += ((i+1)+"\t >- "+child+id+"\n");
        }
        return s;
    }

    public static void println(Object node) {
        println(node, System.out);
    }

    public static void println(Object node, PrintStream out) {
        if (node instanceof TreeNode) {
            out.println(describeTreeNode((TreeNode)node,""));
        } else if (node == null) {
            out.println("A null pointer was provided, so this method cannot describe it.");
        } else {
            out.println("The object of type \""+node.getClass().getName()+"\" is not a javax.swing.tree.TreeNode, so this method cannot describe it.");
        }
    }

    public static boolean parentContains(TreeNode parent, TreeNode child) {
        for (int i=0;i<getChildCount(parent);++i) {
            TreeNode t = parent.getChildAt(i);
            if (t == child) return true;
            else if (t == parent) {
                System.err.println("TreePosition: parent.getChildAt("+i+")==parent.");
                println(parent);
                Thread.dumpStack();
                return false;
            } else if (parentContains(t, child)) return true;
        }
        return false;
    }

    /** 
         Increments this tree position object to the next sibling in the tree.
    */
    public void increment() {
        if (sibling == null) {
            sibling = (MutableTreeNode)parent.getChildAt(0);
        } else {
            // Moves to the child after sibling. Past the last child, getChildAt throws.
            sibling = (MutableTreeNode)parent.getChildAt(parent.getIndex(sibling)+1);
        }
    }

    /** 
        Moves this position into the node that follows the sibling (or into the first
        child when there is no sibling), placing it before that node's first child.
    */
    public void incrementInto() {
        if (sibling == null) {
            // The new parent is the child just after the position, and the cursor now sits before
            // that node's first child. The cast fails if the child is not mutable.
            parent = (MutableTreeNode)parent.getChildAt(0);
        } else {
            parent = (MutableTreeNode)parent.getChildAt(parent.getIndex(sibling)+1);
        }
        sibling = null;
    }

    public void moveUp() {
        if (sibling != null) {
            int i = parent.getIndex(sibling);
            if (i > 0) {
                i--;
                sibling = (MutableTreeNode)parent.getChildAt(i);
            }
            else
                sibling = null;
        }
        else {
            // When already at the front of its parent, the position moves up one level to just
            // before the old parent in the grandparent. At the root, getIndex is called on null.
            TreeNode child = parent;
            parent = (MutableTreeNode)child.getParent();
            int i = parent.getIndex(child);
            if (i > 0) {
                i--;
                sibling = (MutableTreeNode)parent.getChildAt(i);
            }
            else
                sibling = null;
        }
    }


    public static TreePath getPath(TreeNode node, TreeNode root) {
        if (node == null)
            return null;
        else if (node == root)
            return new TreePath(new Object[]{root});

        int sum = 1;
        TreeNode c = node;
        // Counts the levels up to root, stopping early if root is reached. If the walk reaches a
        // top node other than root, node is not under root and null is returned.
        while (c.getParent() != null && c!=root) {
            c = c.getParent();
            sum++;
        }
        if (c.getParent()==null && c!=root)
            return null;
        Object[] obj = new Object[sum];
        c = node;
        // The array is filled from the end toward the start, so index 0 holds the topmost node,
        // matching TreePath order.
        for (int i=obj.length-1;i>=0;--i) {
            obj[i] = c;
            c = c.getParent();
        }
        return new TreePath(obj);
    }

    public static TreePath[] getPaths(TreeNode[] nodes, TreeNode root) {
        TreePath[] p = new TreePath[nodes.length];
        for (int i=0;i<p.length;++i)
            p[i] = getPath(nodes[i], root);
        return p;
    }

    public static TreePath[] getPaths(TreeNode[] nodes) {
        TreePath[] p = new TreePath[nodes.length];
        for (int i=0;i<p.length;++i)
            p[i] = getPath(nodes[i]);
        return p;
    }

    public static TreePath getPath(TreeNode node) {
        if (node == null)
            return new TreePath(new Object[]{});

        int sum = 1;
        TreeNode c = node;
        while (c.getParent() != null) {
            c = c.getParent();
            sum++;
        }
        Object[] obj = new Object[sum];
        c = node;
        for (int i=obj.length-1;i>=0;--i) {
            obj[i] = c;
            c = c.getParent();
        }
        return new TreePath(obj);
    }

}
