package com.t4l.tree;

import javax.swing.ListModel;

/**
	 An abstract class with selectable tree node functionality.

	<p>
	Most of the actual behavior that a SelectableTreeNode has is provided by {@link SelectableObject}; the 
	SelectableTreeNode adds the tree structure and exposes its children as a ListModel.
    
	@see com.t4l.tree.SelectableObject
	@see com.t4l.tree.VectorSelectableNode
    
*/
public abstract class SelectableTreeNode extends SelectableObject implements SurveyableNode, ListModel
{
    /**
        Returns true if at least one child or child's child is selected. 
    */
    public boolean isParentOfSelected() {
        // Children come from getChildCount(this), so a VectorSelectableNode reports its real child
        // count here, not its getChildCount(). Non-SelectableTreeNode children and everything
        // under them are skipped.
        for (int i=0;i<getChildCount(this);++i) {
            javax.swing.tree.TreeNode n = getChildAt(i);
            if (n instanceof SelectableTreeNode) {
                SelectableTreeNode t = (SelectableTreeNode)n;
                if (t.isSelected()) 
                    return true;
                // Depth-first recursion, so it returns as soon as any selected descendant is
                // found.
                if (t.isParentOfSelected())
                    return true;
            }
        }
        return false;
    }

    /**
     * VectorSelectableNode may report a getChildCount() that differs from its real count. Every
     * loop in this class goes through this helper so it only visits real children.
     */
    private static int getChildCount(javax.swing.tree.TreeNode t) {
        if (t instanceof VectorSelectableNode)
            return ((VectorSelectableNode)t).getRealChildCount();
        return t.getChildCount();
    }

    /** 
         Returns the "root" of the tree current <B>this</B> object is in. 
     */
    public javax.swing.tree.TreeNode getRoot() {
        // Walks getParent(), which returns null once a node is no longer in its stored parent's
        // child list. A detached subtree is therefore its own root.
        javax.swing.tree.TreeNode child = this;
        while (child.getParent() != null)
            child = child.getParent();
        return child;
    }

    public void outputXML(java.io.PrintStream out, String offset, com.t4l.io.ResourceManager rm) {
        // Writes the node's own values first, then one <child> element per serializable child,
        // each indented one tab more than offset.
        super.outputXML(out, offset, rm);
        for (int i=0;i<getChildCount(this);++i) {
            Object c = getChildAt(i);
            if (c instanceof com.t4l.xml.XMLSerializable) {
                com.t4l.xml.XMLSerializable child = (com.t4l.xml.XMLSerializable)c;
                out.println(offset+"<child>");
                child.outputXML(out, offset+"\t", rm);
                out.println(offset+"</child>");
            }
        }
    }
	


    /**
     * This is the stored parent. getParent() reports it only while the parent still lists this
     * node as a child.
     */
    private javax.swing.tree.TreeNode parent = null;
    /**
     * Created lazily on the first addListDataListener, so null means no listener has ever been
     * registered.
     */
    protected java.util.Vector listDataListeners = null;

	public static final String USER_OBJECT = "USER OBJECT";
    public final static java.lang.String PARENT_PROPERTY = "parent";

    /**
     Registers a ListDataListener that is notified by fireListDataEvent.
     
     This might be useful if this class is being used as the ListModel of a JList object
     */
    public void addListDataListener(javax.swing.event.ListDataListener l) {
        if (listDataListeners == null) listDataListeners = new java.util.Vector();
        listDataListeners.add(l);
    }
    /**
     This is the opposite of SelectableTreeNode.addListDataListener.
     */
    public void removeListDataListener(javax.swing.event.ListDataListener l) {
        if (listDataListeners == null) return;
        listDataListeners.remove(l);
    }
    /**
     Notifies all registered ListDataListener objects, calling contentsChanged, intervalAdded
     or intervalRemoved depending on <B>type</B>.  Exceptions thrown by a listener are printed.
     */
    protected void fireListDataEvent(int type, int index0, int index1) {
        // The index is re-checked against size() on every pass, so the loop sees a listener added
        // or removed by a callback during the loop.
        if (listDataListeners == null) return;
        for (int i=0; i<listDataListeners.size();++i) {
            try {
                if (type == javax.swing.event.ListDataEvent.CONTENTS_CHANGED)
                    ((javax.swing.event.ListDataListener)listDataListeners.get(i)).contentsChanged(new javax.swing.event.ListDataEvent(this,type,index0,index1));
                else if (type == javax.swing.event.ListDataEvent.INTERVAL_ADDED)
                    ((javax.swing.event.ListDataListener)listDataListeners.get(i)).intervalAdded(new javax.swing.event.ListDataEvent(this,type,index0,index1));
                else if (type == javax.swing.event.ListDataEvent.INTERVAL_REMOVED)
                    ((javax.swing.event.ListDataListener)listDataListeners.get(i)).intervalRemoved(new javax.swing.event.ListDataEvent(this,type,index0,index1));
                else
                    throw new IllegalArgumentException("Illegal type value.  It should be "+
								       "one of the 3 constant values in ListDataEvent: "+
								       "CONTENTS_CHANGED, INTERVAL_ADDED, or INTERVAL_REMOVED.");
            }
            catch (Exception e) {
                // A failure in one listener, including the IllegalArgumentException for a bad
                // type, is printed and the loop goes on to the next listener. This means an
                // invalid type is reported once per listener and never reaches the caller.
                e.printStackTrace();
            }
        }
    }
	
    /**
     Returns the object at the <B>index</B>.
     If you are implementing ListModel, this is exactly what you should return for
     ListModel.getElementAt (because the object itself is also a tree node)
     */
    public Object getElementAt(int index) {
        return getChildAt(index);
    }
	
    /**
     * Passes the call to every SelectableTreeNode child. Other kinds of child are skipped along
     * with their subtrees.
     */
    public void cache() {
        for (int i=0;i<getChildCount(this);++i) {
            javax.swing.tree.TreeNode n = getChildAt(i);
            if (n instanceof SelectableTreeNode)
                ((SelectableTreeNode)n).cache();
        }
    }
	
    public void uncache() {
        for (int i=0;i<getChildCount(this);++i) {
            javax.swing.tree.TreeNode n = getChildAt(i);
            if (n instanceof SelectableTreeNode)
                ((SelectableTreeNode)n).uncache();
        }
    }


    /**
     Returns the number of elements in the "list" - i.e., the number of tree nodes directly connecting to this object.
     If you are implementing ListModel, this is exactly what you 
     should return for ListModel.getSize
     */
    public int getSize() {
        return getChildCount(this);
    }

    /**

     Given an array which has a bunch of objects which might be TreeNode objects, this
     returns those which are actually children of <B>this</B> object.
     */
    public javax.swing.tree.TreeNode[] isolateChildren(Object[] objects) {
        // Two passes: the first counts matches so the result array has exactly the right size, and
        // the second fills it. The result keeps the order of the input, not the child order.
        int ctr = 0;
        for (int i=0;i<objects.length;++i)
            if ((objects[i] instanceof javax.swing.tree.TreeNode) && getIndex((javax.swing.tree.TreeNode)objects[i])!=-1)
                ctr++;
        javax.swing.tree.TreeNode[] children = new javax.swing.tree.TreeNode[ctr];
        ctr = 0;
        for (int i=0;i<objects.length;++i)
            if ((objects[i] instanceof javax.swing.tree.TreeNode) && getIndex((javax.swing.tree.TreeNode)objects[i])!=-1)
                children[ctr++] = (javax.swing.tree.TreeNode)objects[i];

        return children;
    }

    /**
		Returns the TreeNode objects of the given array, sorted by their "index"
        in <B>this</B> node
        (eg. if A is the first child of this node, it goes first; if B is the second child
        of this node, it goes second...)

    */
    public javax.swing.tree.TreeNode[] sortChildren(Object[] children) {
        // Objects that are not TreeNodes are dropped before sorting. For example, {B, "x", A},
        // where A is child 0 and B is child 1, gives {A, B}.
        int ctr = 0;
        for (int i=0;i<children.length;++i)
            if ((children[i] instanceof javax.swing.tree.TreeNode)) ctr++;
        javax.swing.tree.TreeNode[] t = new javax.swing.tree.TreeNode[ctr];
        ctr = 0;
        for (int i=0;i<children.length;++i) {
            if (children[i] instanceof javax.swing.tree.TreeNode)
                t[ctr++] = (javax.swing.tree.TreeNode)children[i];
        }
        
        java.util.Arrays.sort(t, new java.util.Comparator() {
            // This two-argument equals is an overload and is never called by Arrays.sort. Only
            // compare decides the order.
            public boolean equals(Object obj1, Object obj2) {
                int i1 = SelectableTreeNode.this.getIndex((javax.swing.tree.TreeNode)obj1);
                int i2 = SelectableTreeNode.this.getIndex((javax.swing.tree.TreeNode)obj2);
                
                if (i1 == i2)
                    return true;
                return false;
            }
            public int compare(Object obj1, Object obj2) {
                int i1 = SelectableTreeNode.this.getIndex((javax.swing.tree.TreeNode)obj1);
                int i2 = SelectableTreeNode.this.getIndex((javax.swing.tree.TreeNode)obj2);
                // A node that is not a child has index -1, so it sorts before every real child.
                // Two such nodes compare as equal.
                return i1-i2;
            }
        });
        
        return t;
    }


    /**
     Stores the parent node and fires a property change for {@link SelectableTreeNode#PARENT_PROPERTY}.
     */
    public void setParent(javax.swing.tree.MutableTreeNode node) {
        Object oldParent = parent;
        parent = node;
        // The event is fired even when the old and new parents are the same.
        firePropertyChanged(PARENT_PROPERTY, oldParent, parent);
    }

    /**
        Sets the "user object" of the tree node.
        
     	This method sets the value associated with {@link SelectableTreeNode#USER_OBJECT}.
        
     @see SelectableTreeNode#USER_OBJECT
    */
    public void setUserObject(Object object) {
        setValue(USER_OBJECT, object);
    }

    /**
        Gets the "user object" of the tree node.

        This just returns whatever has been mapped to the {@link SelectableTreeNode#USER_OBJECT} object
        value.
    
     @see SelectableTreeNode#USER_OBJECT
    
    */
    public Object getUserObject() {
        return getValue(USER_OBJECT);
    }

    /** Returns whether <I>n</I> is a child, or child of a child, and so on, of <B>this</B> object. */
    public boolean containsChild(javax.swing.tree.TreeNode n) {
        // Starts the walk at n itself and moves upward, so n == this returns true only if this
        // appears among its own ancestors.
        javax.swing.tree.TreeNode t = n;
        while (t!=null) {
            javax.swing.tree.TreeNode p = t.getParent();
            if (p == this) {
                return true;
            }
            t = p;
        }
        return false;
    }

    /**
     Implements the TreeNode interface requirement.
     */
    public abstract int getChildCount();
	
    /** Implements the TreeNode interface requirement. */
    public abstract javax.swing.tree.TreeNode getChildAt(int index);

    /** Returns the position of <B>child</B> in this node's list. @return -1 if the node is not a child. */
    public int getIndex(javax.swing.tree.TreeNode child) {
        // Compares by identity (==), not equals(), because equals() here compares whole subtrees
        // and two different children could be equal.
        for (int i=0;i<getChildCount(this);++i) {
            javax.swing.tree.TreeNode node = getChildAt(i);
            if (node == child) return i;
        }
        return -1;
    }
	

    /**
     * Returns null for null input. Only SelectableTreeNodes without an effective parent are
     * removed; every other object, including null elements, is kept in its original order.
     */
    public static Object[] isolateObjectsWithParents(Object[] obj) {
        if (obj == null) return null;
        int ctr = 0;
        for (int i=0;i<obj.length;++i) {
            if (obj[i] instanceof SelectableTreeNode) {
                if (((SelectableTreeNode)obj[i]).getParent() != null)
                    ctr++;
            }
            else
                ctr++;
        }
        Object[] t = new Object[ctr];
        ctr = 0;
        for (int i=0;i<obj.length;++i) {
            if (obj[i] instanceof SelectableTreeNode) {
                if (((SelectableTreeNode)obj[i]).getParent() != null)
                    t[ctr++] = obj[i];
            }
            else
                t[ctr++] = obj[i];
        }
        return t;
    }

    /**
     * Unlike isolateObjectsWithParents, a null array here throws a NullPointerException.
     */
    public static SelectableTreeNode[] isolateSelectableTreeNodes(Object[] obj) {
        int ctr = 0;
        for (int i=0;i<obj.length;++i)
            if (obj[i] instanceof SelectableTreeNode)
                ctr++;
        SelectableTreeNode[] t = new SelectableTreeNode[ctr];
        ctr = 0;
        for (int i=0;i<obj.length;++i)
            if (obj[i] instanceof SelectableTreeNode)
                t[ctr++] = (SelectableTreeNode)obj[i];
        return t;
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof SelectableTreeNode)) return false;
        // Values are compared first, through valuesEqual with false. Then children are compared
        // recursively in order, then the parent by identity, and last the user object.
        if (!valuesEqual((SelectableTreeNode)obj, false))
            return false;
        SelectableTreeNode v = (SelectableTreeNode)obj;
        
        if (getChildCount(v) != getChildCount(this)) return false;
        for (int i=0;i<getChildCount(this);++i)
            if (!equals(getChildAt(i), v.getChildAt(i))) 
                return false;
        if (getParent() != v.getParent()) {
            return false;
        }
        if (equals(getUserObject(), v.getUserObject()) == false) return false;
        return true;
    }

    /** Null-safe equality check: two nulls are equal, a null and a non-null are not. */
    public static boolean equals(Object obj1, Object obj2) {
        // True only when both values are null or both are non-null. When both are non-null,
        // identical references short-circuit before equals() is called.
        if ((obj1 == null) == (obj2 == null)) {
            if (obj1 != null && obj1 != obj2)
                if (!obj1.equals(obj2))
                    return false;
            return true;
        }
        return false;
    }

    /**
     Implements the TreeNode interface.
	
     Returns the parent object to this node, or <I>null</I> if this object doesn't have a parent.
     */
    public javax.swing.tree.TreeNode getParent() {
        if (parent==null) return null;
        // Confirms that the stored parent still lists this node, so a parent that dropped the
        // child without calling setParent(null) is not reported. Children of that parent are
        // compared by identity, so children of any type are allowed.
        for (int i=0;i<getChildCount(parent);++i) {
            javax.swing.tree.TreeNode child = parent.getChildAt(i);
            if (child == this)
                return parent;
        }
        return null;
    }
	
    /**
     Returns the children of this node in a new array.
     */
    public javax.swing.tree.TreeNode[] getChildArray() {
        javax.swing.tree.TreeNode[] t = new javax.swing.tree.TreeNode[getChildCount(this)];
        for (int i=0;i<t.length;++i) {
            t[i] = getChildAt(i);
        }
        return t;
    }

    /**
     Adds the node <B>node</B> to the end of the current node.
     @see SelectableTreeNode#insert
     */
    public void add(javax.swing.tree.MutableTreeNode node) {
        // Appending means inserting at index getChildCount(this). For a VectorSelectableNode that
        // is the real child count.
        insert(node, getChildCount(this));
    }

    /**
     javax.swing.tree.MutableTreeNode.removeFromParent
        
     Removes <B>this</B> object and its entire hierarchy of child tree nodes
     from its parent node.
     */
    public void removeFromParent() {
        if (parent == null) return;
        // A parent that can't remove this node is treated as an error rather than being silently
        // detached.
        if (!(parent instanceof javax.swing.tree.MutableTreeNode)) {
            throw new ClassCastException("The parent of \""+this+"\" (a "+getClass().getName()+" object) was a "+parent.getClass().getName()+" object; I was expecting a MutableTreeNode.");
        }
        javax.swing.tree.MutableTreeNode node = (javax.swing.tree.MutableTreeNode)parent;
        if (node != null)
            node.remove(this);
        // The parent is cleared after remove(), so listeners for PARENT_PROPERTY get the old
        // parent as the previous value.
        setParent(null);
    }


}
