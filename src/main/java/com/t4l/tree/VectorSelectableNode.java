package com.t4l.tree;

import com.t4l.util.WatchableVector;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**	A tree node that keeps its children in a WatchableVector.  It handles
 *	general manipulation of the children -- moving them up and down,
 *	inserting them, replacing them all at once -- and keeps the IDs of
 *	all nodes in a tree unique.
 */
public abstract class VectorSelectableNode extends SelectableTreeNode {
	/**	The key of the value that holds the ID of this node.  The getID()
	 *	method reads this value.  If the ID is not unique in the tree,
	 *	<B>proofID(getRoot())</B> assigns new IDs to the duplicates.
	 */
	public static final String ID_KEY="id";
	/**	Holds the children of this object.  Even when getAllowsChildren()
	 *	returns false, objects of this class can technically still have 
	 *	children.
	 */
	private WatchableVector children=new WatchableVector();
	/**	Contains the ID that this object loaded with.  This is useful for
	 *	debugging XML files.
	 */
	private static final String ORIGINAL_ID_KEY="original id";
	
	/**	Should only be called when <i>changing</i> a list.
	 *	@see #resumeListDataEvents
	 */
	protected void suspendListDataEvents() {
		// A thread listed here is ignored by the list listener, so its edits do not trigger ID
		// repair or per-change events until resumeListDataEvents.
		this.reservedThreads.addElement(Thread.currentThread());
	}
	/**	Should only be called after a list has changed after a call to
	 *	suspendListDataEvents was made.
	 *	@see #suspendListDataEvents
	 */
	protected void resumeListDataEvents() {
		this.reservedThreads.removeElement(Thread.currentThread());
		// The whole range is reported as changed, 0 through getChildCount(), which is 0 while
		// children are hidden.
		this.fireListDataEvent(ListDataEvent.CONTENTS_CHANGED,0,
			getChildCount());
			// annoying -- this can only be a CONTENTS_CHANGED event, since
			// the list has no way of knowing what changed.
	}
	
	/**	Creates a node that is its own document root and has the ID 1.
	 */
	protected VectorSelectableNode() {
		super();
		// A new node is the root of its own document; proofID later replaces this when the node
		// joins a tree.
		setTransientValue(DOCUMENT_ROOT_KEY,this);
		setValue(ID_KEY,new Long(1));
		// The listener must be attached after the ID is set, since it repairs IDs whenever
		// children change.
		addListDataListener();
	}
	public Object[] toArray(Object[] obj) {
		// The children are copied into the given array, and that array is returned, so it must be
		// large enough to hold them all.
		this.children.toArray(obj);
		return obj;
	}
	
	private boolean hideChildren=false;
	/**	The property name fired when the hiding of children changes.
	 *	@see #setHidingChildren
	 */
	public static final String HIDING_CHILDREN_PROPERTY = 
		"hiding children property";
	/**	Determines if the getChildCount() method returns 0 or not.<BR><BR>
	 *
	 * @param b If this is true, then the getChildCount() method will
	 *	return 0, even if there are true children.
	 * The firePropertyChanged() method is fired with the
	 * HIDING_CHILDREN_PROPERTY value if the value changes.
	 * @return true if the properties changed.
	 * @see #isHidingChildren
	 * @see #getChildCount
	 */
	public boolean setHidingChildren(boolean b) {
		// No event is fired when the value does not change.
		if(this.hideChildren==b) {
			return false;
		}
		this.hideChildren=b;
		if(b) {
			this.firePropertyChanged(HIDING_CHILDREN_PROPERTY,
				Boolean.FALSE,Boolean.TRUE);
		} else {
			this.firePropertyChanged(HIDING_CHILDREN_PROPERTY,
				Boolean.TRUE,Boolean.FALSE);
		}
		return true;
	}
	/**	Returns the status if this is to hide its children or not.
	 *	@see #setHidingChildren
	 *	@return true if getChildCount() returns 0,
	 *		and false otherwise.
	 */
	public boolean isHidingChildren() {
		return this.hideChildren;
	}
	/**	Returns an object found at a certain position, where the integer
	 *	array is a series of children, starting from the root of the tree.<BR><BR>
	 *
	 *	<B>Example:</B>
	 *	[ 0, 2, 7 ] might correspond to the child that you'd retrieve using:<BR>
	 *	a.getChild( 0 ).getChild( 2 ).getChild( 7 )
	 */
	public TreeNode getObjectAtPosition(int[] position) {
		TreeNode t=getRoot();
		String history="";
		for(int i=0;i<position.length;i++) {
			// A bad index is reported on standard error but not rethrown; the loop goes on from
			// the last node reached, or from null, which then fails on the next step.
			try {
				t=t.getChildAt(position[i]);
				history+=" child "+position[i]+"->";
			} catch(RuntimeException e) {
				String s="";
				for(int j=0;j<position.length;j++) {
					s+="[ "+position[j]+" ]";
				}
				System.err.println("position: "+s);
				System.err.println("history: "+history);
				if(t==null)
					System.err.println("t = null");
				else
					System.err.println("t.getClass().getName() = " +
						t.getClass().getName());
				System.err.println("root.getClass().getName() = " +
					getRoot().getClass().getName());
			}
		}
		return t;
	}
	/**	Returns the location of this object in the tree. See the 
	 *	method "getObjectAtPosition(int[])" for
	 *	an example of using the returned information to retrieve that
	 *	same object.
	 *	@return the indexes of each parent.  This never returns null,
	 *		however the length of the array can be 0.
	 *	@see #getObjectAtPosition(int[])
	 */
	public int[] getTreePosition() {
		return getTreePosition(true);
	}
	private static Comparator comparator=new Comparator() {
		public int compare(Object obj1,Object obj2) {
			int[] p1=(int[])(((Object[])obj1)[0]);
			int[] p2=(int[])(((Object[])obj2)[0]);
			int l=p1.length;
			if(p2.length<l) {
				l=p2.length;
			}
			for(int i=0; i<l; i++) {
				if(p1[i]<p2[i]) {
					return -1;
				} else if(p1[i]>p2[i]) {
					return 1;
				}
			}
			// When one position is a prefix of the other, the longer (deeper) one sorts first, so
			// a descendant comes before its ancestor.
			if(p2.length<p1.length) {
				return -1;
			} else if(p2.length>p1.length) {
				return 1;
			} else {
				return 0;
			}
		}
	};
	
	/**	Sorts an array of objects by their position in the tree.  Nodes
	 *	of different trees are sorted per tree, and objects that are not
	 *	VectorSelectableNodes are placed after the nodes.
	 */
	public static Object[] sort(Object[] obj) {
		Object root=null;
		boolean multipleRoots=false;
		int nodeCount=0;
		int otherCount=0;
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VectorSelectableNode) {
				nodeCount++;
				Object r=((VectorSelectableNode)obj[i]).getRoot();
				if(root==null) {
					root=r;
				} else if(root!=r && r!=null) {
					multipleRoots=true;
				}
			} else {
				otherCount++;
			}
		}
		
		if(nodeCount==0) {
			return obj;
		}
		// All nodes report a null root, so there is nothing to order by.
		if(root==null) {
			return obj;
		}
		if(!multipleRoots) {
			Object[] list=new Object[nodeCount];
			Object[] leftovers=new Object[otherCount];
			int[][] positions=new int[nodeCount][];
			nodeCount=0;
			otherCount=0;
			for(int i=0; i<obj.length; i++) {
				if(obj[i] instanceof VectorSelectableNode) {
					positions[nodeCount]=
						((VectorSelectableNode)obj[i]).getTreePosition();
					list[nodeCount]=new Object[] { positions[nodeCount], obj[i] };
					nodeCount++;
				} else {
					leftovers[otherCount++]=obj[i];
				}
			}
			Arrays.sort(list,comparator);
			Object[] array=new Object[list.length+leftovers.length];
			for(int i=0; i<list.length; i++) {
				array[i]=((Object[])list[i])[1];
			}
			System.arraycopy(leftovers,0,array,list.length,leftovers.length);
			return array;
		}
		
		// A fresh String instance is used as the key for objects that are not nodes, so it cannot
		// equal any root node.
		Object nullKey=new String("null key");
		  // can not use the "null" key or anything that mimics any valid
		  // ID value.
		Hashtable table=new Hashtable();
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VectorSelectableNode) {
				VectorSelectableNode n=(VectorSelectableNode)obj[i];
				root=n.getRoot();
				Vector v=(Vector)table.get(root);
				if(v==null) {
					v=new Vector();
					table.put(root,v);
				}
				v.addElement(obj[i]);
			} else {
				Vector v=(Vector)table.get(nullKey);
				if(v==null) {
					v=new Vector();
					table.put(nullKey,v);
				}
				v.addElement(obj[i]);
			}
		}
		
		Object key;
		Vector v;
		Object[] array;
		Enumeration e=table.keys();
		int size=0;
		while(e.hasMoreElements()) {
			key=e.nextElement();
			v=(Vector)table.get(key);
			// Each group holds a single root or only non-nodes, so the recursive call takes the
			// single-root path and cannot recurse again.
			array=sort(v.toArray());
			size+=array.length;
			table.put(key,array);
		}
		
		array=new Object[size];
		// Hashtable key order is unspecified, so the groups of different trees, and the group of
		// non-nodes, come out in no fixed order.
		e=table.keys();
		size=0;
		while(e.hasMoreElements()) {
			key=e.nextElement();
			Object[] t=(Object[])table.get(key);
			System.arraycopy(t,0,array,size,t.length);
			size+=t.length;
		}
		return array;
	}
	/**	Determines the index of this node and of each of its ancestors in
	 *	their parents, starting with the child of the root.<BR><BR>
	 *	<UL><LI><B>A</B> (root)
	 *		<UL><LI>AA 0th Child
	 *			<UL><LI><B>AAA</B> 1st Child
	 *	</LI></UL></LI></UL></LI></UL>
	 *	For AAA the array returned will be: [0,1].
	 *	<P> If <B>throwExceptionIfParentUnhappy</B> is true, this throws
	 *	a RuntimeException if a parent does not contain its child.
	 */
	public int[] getTreePosition(boolean throwExceptionIfParentUnhappy) {
		TreeNode t;
		int distance=0;
		for(t=this; t.getParent()!=null; t=t.getParent()) {
			distance++;
		}
		int[] p=new int[distance];
		t=this;
		int ctr=0;
		while(t.getParent()!=null) {
			TreeNode parent=t.getParent();
			int i=parent.getIndex(t);
			// With the check off, -1 is stored for a parent that does not list its child.
			if(i==-1&&throwExceptionIfParentUnhappy) {
				throw new RuntimeException(
					"A node lost track of its parent.");
			}
			// Indexes are filled from the end, so the array starts with the child of the root; for
			// AAA the loop writes 1, then 0, giving [0,1].
			p[p.length-1-ctr]=i;
			t=parent;
			ctr++;
		}
		return p;
	}
	
	/**	Tries to change the ID to another number.
	 * @return true if the request was honored.  If an object with the
	 *	requested ID is found, this will return false.
	 */
	public boolean requestID(long id) {
		VectorSelectableNode root=(VectorSelectableNode)getRoot();
		Object obj=root.getObjectID(id,false);
		if(obj==this) {
			return true;
		} else if(obj==null) {
			// no objects with that ID is found in the tree.
			setValue(ID_KEY,new Long(id));
			// The root is written as a transient value, as proofID and getObjectID read it.
			setTransientValue(DOCUMENT_ROOT_KEY,root);
			return true;
		} else {
			return false;
		}
	}
	/**	Determines if a node can be added as a child of this node.
	 * By default this returns getAllowsChildren().
	 * @see #getAllowsChildren()
	 */
	public boolean canAcceptChild(TreeNode n) {
		return getAllowsChildren();
	}

	/**	Loads the keys while keeping the current parent, and records the
	 *	loaded ID as the original ID.
	 */
	public void loadKeys(XMLTag tag,Hashtable resources) {
		// The parent is saved before super.loadKeys so the node stays attached to its tree after
		// loading.
		MutableTreeNode parent=(MutableTreeNode)getParent();
		super.loadKeys(tag,resources);
		setTransientValue(ORIGINAL_ID_KEY,getValue(ID_KEY));
		setParent(parent);
	}

	public void addAll(Collection c) {
		children.addAll(c);
	}

	public void assignValues(SelectableObject s) {
		assignValues(s,true);
	}

	/**	Copies the values of another object into this one.
	 * @param proofIDs if true, the ID of this node is made unique in
	 *	its tree afterwards.
	 */
	public void assignValues(SelectableObject s,boolean proofIDs) {
		if(s==this) {
			return;
		}
		super.assignValues(s);
		if(s instanceof VectorSelectableNode) {
			setHidingChildren(((VectorSelectableNode)s).hideChildren);
		}
		if(proofIDs) {
			TreeNode root=getRoot();
			if(s instanceof VectorSelectableNode) {
				VectorSelectableNode v=(VectorSelectableNode)s;
				// Copying from a node in the same tree would duplicate its ID, so the ID is
				// cleared and proofID assigns a new one.
				if(v.getRoot()==root) {
					// the copied ID belongs to another node of this tree,
					// so a new one is assigned by proofID().
					setValue(ID_KEY,null);
					setValue(DOCUMENT_ROOT_KEY,null);
				} else {
					// From another tree the copied ID is kept if it is free here; otherwise
					// proofID below resolves it.
					requestID(v.getID());
				}
				proofID((VectorSelectableNode)root);
			}
		}
	}

	public abstract boolean getAllowsChildren();

	/**	Inserts a child at the given index and sets its parent to this
	 *	node.
	 *
	 * @param child the node to add.
	 * @param index the position to insert the node.
	 * @throws RuntimeException if this node does not allow children.
	 * @throws IllegalArgumentException if canAcceptChild() rejects the child.
	 * @see #canAcceptChild(TreeNode)
	 */
	public void insert(MutableTreeNode child,int index) {
		if(child==null) {
			throw new NullPointerException(
				"Cannot add a null child.");
		}
		if(!canAcceptChild(child)) {
			if(!getAllowsChildren()) {
				throw new RuntimeException(
					"This object does not allow children.");
			} else {
				System.err.println(
					"Illegal attempt to add the the following " +
					"object (a "+
					child.getClass().getName()+"):\n\t"+
					child);
				throw new IllegalArgumentException(
					"Illegal attempt to add a child" +
					" to this node that is not supported.");
			}
		}
		// An index equal to the size appends the child; negative indexes are left to the vector to
		// reject.
		if(index>children.size()) {
			throw new ArrayIndexOutOfBoundsException(
				"The list only had "+children.size()+" elements, and "+
				"a request was made to insert an item at "+
				"the index of "+index+".");
		}
		// The parent is set before insertion, because the list listener runs checkParents and ID
		// repair on the insertion.
		child.setParent(this);
		children.insertElementAt(child,index);
	}
	/** Removes a child from this node. */
	public void remove(int index) {
		remove((MutableTreeNode)getChildAt(index),index);
	}
	
	/**	<B>Completely destroys</B> this object's list, just deletes everything.
	 */
	public void removeAll() {
		// The removed children keep their parent reference.
		children.clear();
	}
	
	private void remove(MutableTreeNode node,int index) {
		children.remove(index);
		node.setParent(null);
	}
	/** Removes a child from this node. */
	public void remove(MutableTreeNode node) {
		int i=getIndex(node);
		if(i==-1) {
			return;
		}
		remove(node,i);
	}
	/**	Two objects are only equal if both are VectorSelectableNodes and
	 *	the superclass considers them equal.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof VectorSelectableNode)) {
			return false;
		} else if(!super.equals(obj)) {
			return false;
		}
		return true;
	}
	
	/** Prints the whole tree this object belongs to.
	 *
	 * @see #println(Vector)
	 */
	public void println() {
		VectorSelectableNode root=(VectorSelectableNode)this.getRoot();
		println(root,"");
	}
	private static void println(VectorSelectableNode n,String offset) {
		String extra="";
		if(n.hideChildren) {
			extra=" (hiding children)";
		}
		System.out.println(offset+": "+n.getID()+
			" ("+n.getClass().getName()+")"+" "+n.toString()+
			extra);
		for(int a=0; a<n.getRealChildCount(); a++) {
			VectorSelectableNode v2=(VectorSelectableNode)n.getChildAt(a);
			println(v2,offset+"\t");
		}
	}
	/**	Quickly outputs the classes of the elements of a Vector.
	 */
	protected static void println(Vector v) {
		System.out.println("** Vector Elements:");
		for(int i=0; i<v.size(); i++) {
			if(v.get(i)!=null) {
				System.out.println(
					"\t+ "+(i+1)+": "+v.get(i).getClass().getName());
			} else {
				System.out.println(
					"\t+ "+(i+1)+": null");
			}
		}
	}
	
	/**	Swaps the children in as quick then manner as possible.
	 * @param newChildren is the array that will replace the children 
	 *	currently
	 * in place.  <B>This array does not have to have the same number of 
	 * children as the vector this is invoked on, but it may share values
	 * a state of <i>inconsistency</i> may result.</B><BR>
	 * @param newSize is the number of elements in the array <B>newChildren
	 * </B> that are valid.
	 */
	public void replaceAll(TreeNode[] newChildren,int newSize) {
		replaceAll(newChildren,newSize,null);
	}
	/**	Swaps the children in as quick then manner as possible.
	 * @param newChildren is the array that will replace the children 
	 *	currently
	 * in place.  <B>This array does not have to have the same number of 
	 * children as the vector this is invoked on, but it may share values
	 * a state of <i>inconsistency</i> may result.</B><BR>
	 * @param newSize is the number of elements in the array <B>newChildren
	 * </B> that are valid.
	 * @param model an optional param that, if not null, will be used to fire
	 *	nodeStructureChanged() events this context if the change was successful.
	 */
	public void replaceAll(TreeNode[] newChildren,int newSize,
		DefaultTreeModel model) {
		boolean changed=children.replaceAll(newChildren,0,newSize);
		if(changed) {
			for(int i=0; i<newSize; i++) {
				((VectorSelectableNode)newChildren[i]).setParent(this);
			}
			if(model!=null)
				model.nodeStructureChanged(this);
		}
	}
	/**
	 * Adds a child to the receiver at the end of the current set
	 * of children (the insertion
	 * position is given by the value of <code>getRealChildCount()</code>).
	 *
	 * @param   child  the <code>MutableTreeNode</code> to insert
	 * @see     #getRealChildCount()
	 */
	public void insert(MutableTreeNode child) {
		insert(child,getRealChildCount());
	}
	/**	@param obj the objects to check.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).
	 *	@see #canMoveDown(Object[])
	 */
	public boolean canMoveUp(Object[] obj) {
		TreeNode[] n=isolateChildren(obj);
		n=sortChildren(n);
		boolean valid=false;
		// The selection can move up unless it already fills the last indexes as a block; for 5
		// children, selected indexes 3 and 4 give false.
		int countDown=getRealChildCount()-1;
		for(int i=n.length-1; i>=0; i--) {
			if(getIndex(n[i])!=countDown) {
				valid=true;
			}
			countDown--;
		}
		return valid;
	}
	/**	@param obj the objects to check.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).
	 *	@see #canMoveUp(Object[])
	 */
	public boolean canMoveDown(Object[] obj) {
		TreeNode[] n=isolateChildren(obj);
		n=sortChildren(n);
		boolean valid=false;
		int countUp=0;
		for(int i=0; i<n.length; i++) {
			// The selection can move down unless it already fills indexes 0, 1 and onward as a
			// block.
			if(getIndex(n[i])!=countUp) {
				valid=true;
			}
			countUp++;
		}
		return valid;
	}
	/**	@param obj the objects to move.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).  All objects
	 *	must be children of this node.
	 */
	public boolean moveUp(Object[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		
		Object[] n=isolateSortedChildren(obj);
		// n[0] is read before the size check below, so an empty selection fails with an
		// ArrayIndexOutOfBoundsException rather than the IllegalArgumentException.
		int minIndex=getIndex((TreeNode)n[0]);
		int maxIndex=getIndex((TreeNode)n[n.length-1]);
		
		if(n.length!=obj.length) {
			throw new IllegalArgumentException(
				"At least one of the objects provided was not an element of "+
				"this list.");
		}
		// Only the outermost call on this thread clears the reservation and fires the single
		// combined event; nested moveUp calls see the thread already reserved and stay silent.
		if(!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.addElement(key);
		}
		boolean ret=false;
		// Any move that took place is returned and used to decide on the event; the highest
		// child moves first so adjacent selected children keep their new order. Selected
		// children already packed at the end stay where they are.
		int top=getRealChildCount()-1;
		for(int i=n.length-1; i>=0; i--) {
			if(getIndex((TreeNode)n[i])==top) {
				top--;
			} else if(moveUp((TreeNode)n[i],model)) {
				ret=true;
			}
		}
		if(reserved) {
			reservedThreads.removeElement(key);
			if(ret) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					minIndex,
					Math.min(getRealChildCount()-1,maxIndex+1)));
			}
		}
		return ret;
	}
	/**	@param obj the objects to move.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).  All objects
	 *	must be children of this node.
	 */
	public boolean toFront(Object[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;
		
		Object[] n=isolateSortedChildren(obj);
		
		if(n.length!=obj.length) {
			throw new IllegalArgumentException(
				"At least one of the objects provided was not an element of "+
				"this list.");
		}
		if(!reservedThreads.contains(key)) {
			reservedThreads.addElement(key);
			outermost=true;
		}
		boolean changeOccurred=false;
		// Moving nodes to the front one at a time, each as far as it goes, keeps their relative
		// order.
		for(int i=0; i<n.length; i++) {
			boolean moved=true;
			while(moved) {
				moved=moveUp((TreeNode)n[i],model);
				if(moved) {
					changeOccurred=true;
				}
			}
		}
		if(outermost) {
			reservedThreads.removeElement(key);
			if(changeOccurred) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					0,
					getRealChildCount()));
			}
		}
		return changeOccurred;
	}
	/**	@param obj the objects to move.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).  All objects
	 *	must be children of this node.
	 */
	public boolean toIndex(Object[] obj,int index,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;
		
		Object[] n=isolateSortedChildren(obj);
		
		if(n.length!=obj.length) {
			throw new IllegalArgumentException(
				"At least one of the objects provided was not an element of "+
				"this list.");
		}
		if(!reservedThreads.contains(key)) {
			reservedThreads.addElement(key);
			outermost=true;
		}
		boolean changeOccurred=false;
		for(int i=0; i<n.length; i++) {
			int childIndex=getIndex((TreeNode)n[i]);
			if(index==childIndex) {
				continue;
			}
			changeOccurred=true;
			TreePosition.removeNodeFromParent(model,(VectorSelectableNode)n[i]);
			int offset=0;
			// once the node is removed, the indexes after it shift down by one.
			if(index>childIndex) {
				offset=-1;
			}
			
			TreePosition p=TreePosition.forChildIndex(this,index+offset);
			p.insertNode((VectorSelectableNode)n[i],model,false);
		}
		if(outermost) {
			reservedThreads.removeElement(key);
			if(changeOccurred) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					0,
					getRealChildCount()));
			}
		}
		return changeOccurred;
	}
	protected void writeObjectData(ObjectOutputStream out)
	throws IOException {
		Object oldRoot=getTransientValue(DOCUMENT_ROOT_KEY);
		// The document root is cleared while the values are written, so serializing one node does
		// not pull in the whole tree through the root reference; it is restored afterward.
		setTransientValue(DOCUMENT_ROOT_KEY,null);
		super.writeObjectData(out);
		setTransientValue(DOCUMENT_ROOT_KEY,oldRoot);
		
		int childrenCount=getRealChildCount();
		out.writeInt(childrenCount);
		for(int i=0; i<childrenCount; i++) {
			out.writeObject(getChildAt(i));
		}
	}
	protected void readObjectData(ObjectInputStream in)
	throws IOException,ClassNotFoundException {
		super.readObjectData(in);
		// A fresh vector is needed because fields are not rebuilt on deserialization, and its
		// listener is attached again below.
		children=new WatchableVector();
		
		int childrenCount=in.readInt();
		for(int i=0; i<childrenCount; i++) {
			Object obj=in.readObject();
			children.add(obj);
			if(obj instanceof MutableTreeNode) {
				((MutableTreeNode)obj).setParent(this);
			}
		}
		addListDataListener();
	}
	/**	Returns the VectorSelectableNodes in the given list whose chain of
	 *	parents reaches their document root.  Other objects are ignored.
	 *	This never returns null.
	 */
	public static VectorSelectableNode[] isolateChildrenInDocument(
		Object[] obj) {
		if(obj==null) {
			return new VectorSelectableNode[0];
		}
		int ctr=0;
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VectorSelectableNode) {
				VectorSelectableNode t=((VectorSelectableNode)obj[i]);
				VectorSelectableNode docRoot=(VectorSelectableNode)t.getRoot();
				// Each node climbs its parents until it reaches the root it reports; a chain that
				// ends at null without meeting the root excludes the node.
				boolean hit=docRoot==t;
				while(true) {
					if(t==null||hit) {
						break;
					}
					t=(VectorSelectableNode)t.getParent();
					hit=docRoot==t;
				}
				if(hit) {
					ctr++;
				}
			}
		}
		VectorSelectableNode[] hits=new VectorSelectableNode[ctr];
		ctr=0;
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VectorSelectableNode) {
				VectorSelectableNode t=((VectorSelectableNode)obj[i]);
				VectorSelectableNode docRoot=(VectorSelectableNode)t.getRoot();
				boolean hit=docRoot==t;
				while(true) {
					if(t==null||hit) {
						break;
					}
					t=(VectorSelectableNode)t.getParent();
					hit=docRoot==t;
				}
				if(hit) {
					hits[ctr++]=((VectorSelectableNode)obj[i]);
				}
			}
		}
		return hits;
	}
	/**	@param obj the objects to move.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).  All objects
	 *	must be children of this node.
	 */
	public boolean moveDown(Object[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		
		Object[] n=isolateSortedChildren(obj);
		int minIndex=getIndex((TreeNode)n[0]);
		int maxIndex=getIndex((TreeNode)n[n.length-1]);
		
		if(n.length!=obj.length) {
			throw new IllegalArgumentException(
				"At least one of the objects provided was not an element of "+
				"this list.");
		}
		if(!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.addElement(key);
		}
		boolean ret=true;
		for(int i=0; i<n.length; i++) {
			ret=moveDown((TreeNode)n[i],model);
		}
		if(reserved) {
			reservedThreads.removeElement(key);
			if(ret) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					Math.max(0,minIndex-1),
					maxIndex));
			}
		}
		return ret;
	}
	public WatchableVector getChildVector() {
		return children;
	}
	/**	Returns the children of this node found in the list, sorted
	 *	by their index.
	 */
	public Object[] isolateSortedChildren(Object[] obj) {
		return sortChildren(isolateChildren(obj));
	}
	/**	@param obj the objects to move.  This is a list and <B>isn't sorted
	 *	</B> when
	 *	passed to this method (but that doesn't matter).  All objects
	 *	must be children of this node.
	 */
	public boolean toBack(Object[] obj,DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean outermost=false;
		
		Object[] n=isolateSortedChildren(obj);
		
		if(n.length!=obj.length) {
			throw new IllegalArgumentException(
				"At least one of the objects provided was not an element of "+
				"this list.");
		}
		if(!reservedThreads.contains(key)) {
			reservedThreads.addElement(key);
			outermost=true;
		}
		boolean changeOccurred=false;
		// Moving to the back starts with the last node, so the selected nodes keep their relative
		// order.
		for(int i=n.length-1; i>=0; i--) {
			boolean moved=true;
			while(moved) {
				moved=moveDown((TreeNode)n[i],model);
				if(moved) {
					changeOccurred=true;
				}
			}
		}
		if(outermost) {
			reservedThreads.removeElement(key);
			if(changeOccurred) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					0,
					getRealChildCount()));
			}
		}
		return changeOccurred;
	}
	
	/**	Moves a child one index higher.
	 *	@return true if there was any change in the tree that resulted.
	 */
	public boolean moveUp(TreeNode child,
		DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		if(!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.addElement(key);
		}
		
		int index=getIndex(child);
		boolean ret=false;
		// A child already at the last index does not move; "up" here means toward higher indexes.
		if(index!=getRealChildCount()-1) {
			ret=true;
			TreePosition.removeNodeFromParent(model,(VectorSelectableNode)child);
			TreePosition p=TreePosition.forChildIndex(this,index+1);
			p.insertNode((VectorSelectableNode)child,model,false);
		}
		
		if(reserved) {
			reservedThreads.removeElement(key);
			if(ret) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					index,
					Math.min(getRealChildCount()-1,index+1)));
			}
		}
		return ret;
	}
	/**	Returns all of the parents for a list of objects.  Note that
	 *	<B>all of the objects returned are a subclass of
	 *	VectorSelectableNode</B>.  This will never return <B>null</B>, but
	 *	can return an array of length 0 if none of the objects given have
	 *	parents that are VectorSelectableNodes.
	 */
	public static VectorSelectableNode[] getParents(Object[] obj) {
		Vector v=new Vector();
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof TreeNode) {
				Object parent=((TreeNode)obj[i]).getParent();
				if(parent instanceof VectorSelectableNode) {
					if(!v.contains(parent))
						v.addElement(parent);
				}
			}
		}
		return (VectorSelectableNode[])v.toArray(
			new VectorSelectableNode[v.size()]);
	}
	/**	Moves a child one index lower.
	 *	@return true if there was any change in the tree that resulted.
	 */
	public boolean moveDown(TreeNode child,
		DefaultTreeModel model) {
		Thread key=Thread.currentThread();
		boolean reserved=false;
		if(!reservedThreads.contains(key)) {
			reserved=true;
			reservedThreads.addElement(key);
		}
		
		int index=getIndex(child);
		boolean ret=false;
		// Moving down swaps with the previous sibling by moving that sibling after this child, not
		// by moving the child itself.
		if(index!=0) {
			ret=true;
			VectorSelectableNode n=(VectorSelectableNode)getChildAt(index-1);
			
			TreePosition.removeNodeFromParent(model,n);
			TreePosition p=TreePosition.forChildIndex(this,index);
			p.insertNode(n,model,false);
		}
		
		if(reserved) {
			reservedThreads.removeElement(key);
			if(ret) {
				listDataListener.contentsChanged(new ListDataEvent(this,
					ListDataEvent.CONTENTS_CHANGED,
					Math.max(0,index-1),
					index));
			}
		}
		return ret;
	}

	public boolean isLeaf() {
		if(getChildCount()==0)
			return true;
		return false;
	}
	
	private static Enumeration emptyEnumeration;
	private static Enumeration getEmptyEnumeration() {
		if(emptyEnumeration==null) {
			emptyEnumeration=new Enumeration() {
				public boolean hasMoreElements() {
					return false;
				}
				public Object nextElement() {
					return null;
				}
			};
		}
		return emptyEnumeration;
	}
	
	public Enumeration children() {
		return children.enumeration();
	}

	class ArrayEnumeration implements Enumeration {
		Object[] array;
		int size;
		int ctr=0;
		
		public ArrayEnumeration(Object[] d,int s) {
			array=d;
			size=s;
		}
		public boolean hasMoreElements() {
			if(ctr<size) {
				return true;
			} 
			return false;
		}
		public Object nextElement() {
			return array[ctr++];
		}
	}
	public TreeNode[] getChildArray() {
		return (TreeNode[])children.toArray(new TreeNode[children.size()]);
	}
	public TreeNode getChildAt(int index) {
		// Out-of-range indexes return null rather than throwing; this ignores hideChildren, so
		// callers iterate with getRealChildCount.
		if(index<0||index>=children.size())
			return null;
		return (TreeNode)children.get(index);
	}
	public int getChildCount() {
		// While hiding, the node reports no children to the tree, and isLeaf returns true.
		if(!this.hideChildren) {
			return children.size();
		} else {
			return 0;
		}
	}
	
	/**	Returns the number of children <B>including</B> children that are
	 *	not shown because this node is hiding its children.
	 *
	 * @return the number of children <B>including</B> children that are
	 *	not shown.
	 */
	public int getRealChildCount() {
		
		return children.size();
	}
	
	protected static final String DOCUMENT_ROOT_KEY="document root";
	private ListDataListener listDataListener;
	private void addListDataListener() {
		listDataListener=new ListDataListener() {
			// The cleared document root marks the added subtree as unregistered, so proofID
			// renumbers any ID it shares with this tree.
			private void nullifyID(VectorSelectableNode v) {
				v.setValue(DOCUMENT_ROOT_KEY,null);
				for(int i=0; i<v.getRealChildCount(); i++) {
					VectorSelectableNode v2=(VectorSelectableNode)
						v.getChildAt(i);
						
					nullifyID(v2);
				}
			}
			public void intervalAdded(ListDataEvent e) {
				Object key=Thread.currentThread();
				// Events caused by this thread's own moves are dropped here; the move methods send
				// one combined event themselves.
				if(reservedThreads.contains(key)) {
					return;
				}
				checkParents();
				for(int i=e.getIndex0(); i<=e.getIndex1(); i++) {
					try {
						VectorSelectableNode v=(VectorSelectableNode)
							children.get(i);
							
						nullifyID(v);
					} catch(ArrayIndexOutOfBoundsException e2) {
						System.err.println("index0: "+e.getIndex0()+
							" index1: "+e.getIndex1()+
							" a: "+i);
						e2.printStackTrace();
					}
				}
				VectorSelectableNode root=(VectorSelectableNode)getRoot();
				root.proofID(root);
				fireListDataEvent(e.INTERVAL_ADDED,e.getIndex0(),e.getIndex1());
			}
			public void intervalRemoved(ListDataEvent e) {
				Object key=Thread.currentThread();
				if(reservedThreads.contains(key)) {
					return;
				}
				checkParents();
				fireListDataEvent(e.INTERVAL_REMOVED,e.getIndex0(),e.getIndex1());
			}
			public void contentsChanged(ListDataEvent e) {
				Object key=Thread.currentThread();
				if(reservedThreads.contains(key)) {
					return;
				}
				checkParents();
				proofID((VectorSelectableNode)getRoot());
				fireListDataEvent(e.CONTENTS_CHANGED,e.getIndex0(),e.getIndex1());
			}
		};
		this.children.addListDataListener(listDataListener);
	}
	private void checkParents() {
		for(int i=0; i<this.getRealChildCount(); i++) {
			VectorSelectableNode child=(VectorSelectableNode)getChildAt(i);
			child.setParent(this);
		}
	}
	/** Makes the IDs unique throughout the tree.<BR>
	 * If this is not the given root, the call is passed on to the root.
	 * Nodes without an ID, nodes from another document and duplicates of
	 * an ID get new IDs greater than the greatest ID in the tree, and the
	 * document root of every node is set to this node.
	 * @see #getObjectID(long)
	 * @return true if a duplicate ID of a node of this document had to be
	 *	changed.
	 */
	protected boolean proofID(VectorSelectableNode root) {
		// Every call is redirected to the root, so uniqueness is always checked across the whole
		// tree and never across a subtree alone.
		if(root!=this) {
			return root.proofID(root);
		}
		// a key of null is not allowed, so the "null key" key is used instead.
		Hashtable t=new Hashtable();
		// The greatest ID found is the base for new IDs, so a reassigned node always gets a number
		// above every ID in the tree; with no IDs at all it is -1 and the first new ID is 0.
		long maxID=index(t,root);
		Enumeration e=t.keys();
		boolean foundProblem=false;
		while(e.hasMoreElements()) {
			Object key=e.nextElement();
			Object value=t.get(key);
			// Nodes without an ID are all numbered, one after another, above maxID.
			if(key.equals("null key")) {
				if(value instanceof Vector) {
					Vector v=(Vector)value;
					for(int i=0; i<v.size(); i++) {
						VectorSelectableNode node=(VectorSelectableNode)v.get(i);
						node.setValue(ID_KEY,
							new Long(maxID+1));
						node.setTransientValue(DOCUMENT_ROOT_KEY,this);
						maxID++;
					}
				} else {
					VectorSelectableNode node=(VectorSelectableNode)value;
					node.setValue(ID_KEY,
						new Long(maxID+1));
					node.setTransientValue(DOCUMENT_ROOT_KEY,this);
					maxID++;
				}
			} else if(key instanceof Number) {
				if(value instanceof Vector) {
					Vector v=(Vector)value;
					// Of the nodes sharing an ID, the first one whose document root is this node
					// keeps the ID; later ones registered with this root count as duplicates and
					// are renumbered.
					boolean hitRealRootYet=false;
					for(int i=0; i<v.size(); i++) {
						VectorSelectableNode node=(VectorSelectableNode)v.get(i);
						Object obj=node.
							getTransientValue(DOCUMENT_ROOT_KEY);
						if(obj!=null&&!(obj instanceof VectorSelectableNode)) {
							if(obj instanceof Number) {
								int a=((Number)obj).intValue();
								// A document root stored as the number -1 is treated like no root
								// at all, so the node is renumbered as if it came from another
								// document; any other non-node value fails with a
								// ClassCastException.
								if(a==-1) {
									obj=null;
								} else {
									throw new ClassCastException("class type: "+
										obj.getClass().getName());
								}
							} else {
								throw new ClassCastException("class type: "+
									obj.getClass().getName());
							}
						}
						VectorSelectableNode supposedRoot=(VectorSelectableNode)
							obj;
						if(supposedRoot==this) {
							if(!hitRealRootYet) {
								hitRealRootYet=true;
							} else {
								foundProblem=true;
								node.setValue(ID_KEY,
									new Long(maxID+1));
								node.setTransientValue(DOCUMENT_ROOT_KEY,
									this);
								maxID++;
							}
						} else {
							// this was from another document?
							node.setValue(ID_KEY,
								new Long(maxID+1));
							node.setTransientValue(DOCUMENT_ROOT_KEY,this);
							maxID++;
						}
					}
				} else if(value instanceof VectorSelectableNode) {
					// A single holder of an ID keeps it and is only registered with this root.
					VectorSelectableNode node=(VectorSelectableNode)value;
					node.setTransientValue(DOCUMENT_ROOT_KEY,this);
				} else {
					throw new RuntimeException(
						"Unexpected key ("+key.getClass().getName()+
						"): "+key);
				}
			} else {
				throw new RuntimeException("Unexpected key ("+
					key.getClass().getName()+
					"): "+key);
			}
		}
		
		
		return foundProblem;
	}
	/**
	 *	Stores this node and all of its descendants in a table by ID.
	 *	Nodes without an ID are stored under the key "null key".  If
	 *	several nodes share a key, the value is a Vector of these nodes,
	 *	otherwise it is the node itself.
	 *	
	 *	@return 	The greatest ID found, or -1 if no node has an ID.
	 */
	private long index(Hashtable t,VectorSelectableNode root) {
		// IDs are read through Number, so any numeric type stored under ID_KEY is accepted; a
		// non-number here throws a ClassCastException.
		Object key=getValue(ID_KEY);
		long max=-1L;
		if(key!=null) {
			max=((Number)key).longValue();
		}
		
		// Hashtable does not accept null keys, so the placeholder string is used; it cannot
		// collide with a numeric ID.
		if(key==null) {	
			// to handle the "null" key, the "null key" key will be used instead. 
			key="null key";
		}
		Object v=t.get(key);
		if(v==null) {
			t.put(key,this);
		} else if(v instanceof Vector) {
			((Vector)v).addElement(this);
		} else {
			// The second node with an ID turns the entry from a single node into a Vector; proofID
			// relies on both forms.
			Vector v2=new Vector();
			v2.addElement(v);
			v2.addElement(this);
			t.put(key,v2);
		}
		for(int i=0; i<this.getRealChildCount(); i++) {
			VectorSelectableNode n=(VectorSelectableNode)this.getChildAt(i);
			long x=n.index(t,root);
			if(x>max) {
				max=x;
			}
		}
		return max;
	}
	private static final transient VectorSelectableNode[] emptyArray=new VectorSelectableNode[0];
	/**	Returns an array of all objects in this subtree that use a certain
	 *	ID.  A node with the ID is returned without searching its children.
	 *	This never returns <B>null</B>, it just returns an array of length
	 *	<B>0</B> if the ID was not found.
	 * @see #getID()
	 */
	private VectorSelectableNode[] getObjectIDs(long id) {
		Long l=(Long)getValue(ID_KEY);
		if(l!=null&&l.longValue()==id) {
			// A match stops the search below it, so descendants sharing the ID are not reported.
			return new VectorSelectableNode[] {
				this
			};
		} else {
			VectorSelectableNode[] answer=emptyArray;
			for(int i=0; i<getRealChildCount(); i++) {
				VectorSelectableNode v=(VectorSelectableNode)getChildAt(i);
				VectorSelectableNode[] t=v.getObjectIDs(id);
				if(t.length>0) {
					VectorSelectableNode[] t2=
						new VectorSelectableNode[answer.length+t.length];
					System.arraycopy(answer,0,t2,0,answer.length);
					System.arraycopy(t,0,t2,answer.length,t.length);
					answer=t2;
				}
			}
			return answer;
		}
	}
	
	/**	Returns the version number at the end of the "creator" value,
	 *	or 0 if it is missing or can not be parsed.
	 */
	public float getCreator() {
		String s=(String)getValue("creator");
		if(s==null)
			return 0;
		try {
		// The version is the last space-separated word, with an optional leading 'v'; an empty
		// word fails in charAt and gives 0.
		s = s.substring(s.lastIndexOf(" ")+1).trim();
		if(s.charAt(0)=='v') {
			s = s.substring(1);
		}
		return Float.parseFloat(s);
		} catch(Exception e) {
			return 0;
		}
	}
	/** Returns the first object in the tree with the given ID, or null if
	 *	none is found.  Stray IDs are corrected.
	 */
	public VectorSelectableNode getObjectID(long id) {
		return getObjectID(id,true);
	}
	/** Returns the first object in the tree with the given ID, or null if
	 *	none is found.
	 */
	public VectorSelectableNode getObjectID(long id,boolean correctStrays) {
		VectorSelectableNode root=(VectorSelectableNode)getRoot();
		return root.getObjectID(root,id,correctStrays);
	}
	
	private transient int innerCtr=0;
	private VectorSelectableNode getObjectID(VectorSelectableNode root,
		long id, boolean correctStrays) {
		Number l=(Number)getValue(ID_KEY);
		if(l!=null&&l.longValue()==id) {
			// A match counts only when the node is registered with this root; a node whose ID was
			// copied in from another tree is not returned as it is.
			if(getTransientValue(DOCUMENT_ROOT_KEY)==root) {
				return this;
			} else {
				if(correctStrays) {
					// innerCtr guards against endless repair: if proofID did not register the
					// node, the second pass would land here again, so it throws instead.
					if(innerCtr>0) {
						innerCtr = 0;
						throw new RuntimeException("getObjectID() called recursively");
					}
					// the ID is not registered with this root: repair the
					// IDs and search again.
					root.proofID(root);
					innerCtr++;
					// The search restarts from getRoot(), since proofID may have renumbered this
					// node so the ID now belongs to another node.
					VectorSelectableNode returnValue = getObjectID((VectorSelectableNode)getRoot(),id,correctStrays);
					innerCtr--;
					return returnValue;
				}
			}
		}
		for(int i=0; i<getRealChildCount(); i++) {
			VectorSelectableNode t=(VectorSelectableNode)getChildAt(i);
			VectorSelectableNode t2=
				t.getObjectID(root,id,correctStrays);
			if(t2!=null) {
				return t2;
			}
		}
		return null;
		
	}
	public long getID() {
		if(getValue(ID_KEY)==null)
			return -1;
		else
			return ((Number)getValue(ID_KEY)).longValue();
	}
	/**	Creates a data object that can be used to restore the order,
	 *	selection and expansion of a tree based on the IDs of its nodes.
	 *	Note that this restoration assumes that the
	 *	tree can get into a consistent state with the <i>proofID</i> method.
	 *	<B>Accuracy Note:</B>
	 *	The most accurate use of this method is to get a tree state description,
	 *	make a change to the tree, and then restore the <b>original</b> tree
	 *	state description.<BR><BR>
	 
	 *	@return a data object that this instance is set as its <b>owner</b>.
	 *	@see #restoreTreeState
	 */
	public TreeState createTreeState(JTree tree) {
		return new TreeState(this,this,tree);
	}
	
	/**	Restores a tree state
	 */
	public void restoreTreeState(Object treeState,JTree tree) {
		restoreTreeState(treeState,tree,true,true,true);
	}
	/**
	 * The set is static, so a thread moving nodes in any tree suppresses list events in every tree
	 * until it is done.
	 */
	private static Vector reservedThreads=new Vector();
	public void restoreTreeState(Object treeState,JTree tree,
		boolean restoreOrder,boolean restoreSelectedState,
		boolean restoreExpandedState) {
		if(!(treeState instanceof TreeState)) {
			throw new IllegalArgumentException("The tree state object must " +
				"come from the createTreeState method.  "+
				"This object is the wrong class: "+
				treeState.getClass().getName());
		}
		TreeState state=((TreeState)treeState);
		state.restore(this,tree,
			restoreOrder,restoreSelectedState,restoreExpandedState);
	}
	public static class TreeState {
		IDNode root;
		
		final VectorSelectableNode owner;
		
		public TreeState(VectorSelectableNode node,VectorSelectableNode root,
			JTree tree) {
			owner=node;
			VectorSelectableNode treeRoot=root;
			if(tree!=null) {
				treeRoot=(VectorSelectableNode)
					((DefaultTreeModel)tree.getModel()).getRoot();
			}
			// The state is built from the given root, but paths are resolved against the tree
			// model's root, so selection and expansion are read from the displayed tree.
			this.root=new IDNode(this,root,tree,treeRoot);
		}
		// inner classes.
		static class IDNode extends DefaultMutableTreeNode {
			public static final long serialVersionUID=-123511113L;
			long id;
			boolean selected;
			boolean expanded;
			final TreeState treeState;
			public void debug(String offset,PrintStream out) {
				out.println(offset+" id="+id+" s="+selected+
					" e="+expanded);
				offset+="\t";
				for(int i=0; i<getChildCount(); i++) {
					IDNode n=(IDNode)getChildAt(i);
					n.debug(offset,out);
				}
			}
			public IDNode(TreeState state,VectorSelectableNode node,
				JTree tree,VectorSelectableNode root) {
					
				treeState=state;
				selected=false;
				expanded=false;
				id=node.getID();
				for(int i=0; i<node.getRealChildCount(); i++) {
					add(new IDNode(state,(VectorSelectableNode)node.getChildAt(i),
						tree,root));
				}
				if(tree!=null) {
					// Each node's path is resolved against the model root, so the node must lie in
					// the displayed tree.
					TreePath p=TreePosition.getPath(node,root);
					selected=tree.isPathSelected(p);
					expanded=tree.isExpanded(p);
				}
			}
			public String toString() {
				return "IDNode[id="+id+" selected="+selected+
					" expanded="+expanded+
					"]";
			}
		}
		public void restore(VectorSelectableNode root) {
			restore(root,null,true,false,false);
		}
		public void restore(VectorSelectableNode root,JTree tree) {
			restore(root,tree,true,true,true);
		}
		public void restore(VectorSelectableNode root,JTree tree,
			boolean restoreOrder,boolean restoreSelectedState,
			boolean restoreExpandedState) {
			
			Vector selectedList=new Vector();
			Vector expandedList=new Vector();
			if(restoreOrder) {
				Hashtable t=new Hashtable();
				
				VectorSelectableNode n;
				n=(VectorSelectableNode)root.getRoot();
				// The table is built from the whole document, so a node can be matched back into
				// place even if it was moved to another parent.
				loadTable(n,t);
				
				n=root;
				IDNode i=this.root;
				DefaultTreeModel model=null;
				if(tree!=null) {
					model=(DefaultTreeModel)tree.getModel();
				}
				try {
					match(n,i,t,selectedList,expandedList,model);
				} catch(RuntimeException e) {
					i.debug("",System.err);
					throw e;
				}
			} else {
				IDNode i=this.root;
				identify(root,i,selectedList,expandedList);
			}
			
			if(tree!=null) {
				VectorSelectableNode treeRoot=
					(VectorSelectableNode)tree.getModel().getRoot();
				if(restoreOrder) {
					((DefaultTreeModel)tree.getModel()).nodeStructureChanged(root);
				}
				if(restoreExpandedState) {
					Enumeration e=tree.getExpandedDescendants(
						TreePosition.getPath(treeRoot,treeRoot));
					while(e!=null&&e.hasMoreElements()) {
						TreePath path=(TreePath)e.nextElement();
						// Expanded paths not in the saved state are collapsed before the saved
						// ones are expanded again.
						if(!expandedList.contains(path.getLastPathComponent())) {
							tree.collapsePath(path);
						}
					}
					for(int i=0; i<expandedList.size(); i++) {
						TreePath path=TreePosition.getPath(
							(VectorSelectableNode)expandedList.elementAt(i),treeRoot);
						tree.expandPath(path);
					}
				}
				if(restoreSelectedState) {
					TreePath[] selectionPaths=new TreePath[selectedList.size()];
					for(int i=0; i<selectedList.size(); i++) {
						selectionPaths[i]=
							TreePosition.getPath(
							(VectorSelectableNode)selectedList.elementAt(i),treeRoot);
					}
					tree.getSelectionModel().setSelectionPaths(selectionPaths);
				}
			}
		}
		private void loadTable(VectorSelectableNode n,Hashtable t) {
			t.put(new Long(n.getID()),n);
			for(int i=0; i<n.getRealChildCount(); i++) {
				VectorSelectableNode c=(VectorSelectableNode)n.getChildAt(i);
				loadTable(c,t);
			}
		}

		/**	Finds all expanded and selected nodes, without doing
		 *	anything to sort the children.  This is quicker than matching.
		 */
		private void identify(VectorSelectableNode root,IDNode i,Vector selectedList,
			Vector expandedList) {
			VectorSelectableNode n=null;
			if(i.expanded) {
				n=root.getObjectID(i.id);
				expandedList.addElement(n);
			}
			if(i.selected) {
				if(n==null) {
					n=root.getObjectID(i.id);
				}
				selectedList.addElement(n);
			}
			for(int k=0; k<i.getChildCount(); k++) {
				identify(root,(IDNode)i.getChildAt(k),selectedList,expandedList);
			}
		}
		private void match(VectorSelectableNode n,IDNode i,
			Hashtable t,Vector selectedList,Vector expandedList,
			DefaultTreeModel model) {
			if(i==null) {
				throw new NullPointerException();
			} else if(n==null) {
				throw new NullPointerException();
			} 
			// The recorded tree and the live tree must agree at every level; the replaceAll below
			// enforces this for the children.
			if(i.id!=n.getID()) {
				throw new IllegalArgumentException("The id's don't match.  "+
					"n.getID()="+n.getID()+" i.id="+i.id);
			}
			Vector v=new Vector();
			for(int k=0; k<i.getChildCount(); k++) {
				IDNode c=(IDNode)i.getChildAt(k);
				VectorSelectableNode node=(VectorSelectableNode)t.get(new Long(c.id));
				if(node==null) {
					TreePosition.println(owner.getRoot(),System.err);
					if(model!=null) {
						TreePosition.println(model.getRoot(),System.err);
					}
					throw new NullPointerException("The id "+c.id+
						" was not found.");
				}
				v.addElement(node);
			}
			TreeNode[] newArray=(TreeNode[])v.toArray(new TreeNode[v.size()]);

			// The children are replaced in the recorded order, which can take nodes from other
			// parents; their parent is reset by replaceAll.
			n.replaceAll(newArray,newArray.length,model);
			// now match them all up.
			for(int k=0; k<i.getChildCount(); k++) {
				IDNode c1=(IDNode)i.getChildAt(k);
				VectorSelectableNode c2=(VectorSelectableNode)n.getChildAt(k);
				
				if(c2==null) {
					TreePosition.println(n,System.err);
					throw new NullPointerException("No match found for child "+k+
					" (n.id="+n.getID()+")");
				}
				// The child already has the ID taken from the table, so this normally returns true
				// at once.
				c2.requestID(c1.id);
				match(c2,c1,t,selectedList,expandedList,model);
			}
		}
	}

}
