package com.t4l.text;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/** 
 * ParentElement is an abstract Element that is also a MutableTreeNode,
 * holding a flat list of child Elements.  Its start and end offsets are
 * taken from its first and last child.
 *
 * @see BasicElement
 */
public abstract class ParentElement implements Element, MutableTreeNode, Serializable {
	
	/**
	 * Stays null until the first insert, so every accessor must treat null as "no children".
	 */
	protected Vector children = null;
	protected String name;
	protected MutableTreeNode parent;
	protected Object userObject;
	protected Document document;
	
	/**
	 * With no children this returns "{}"; with one child "{a, " becomes
	 * "{a}".
	 */
	public String getChildString() {
		if (children == null || children.size() == 0) return "{}";
		String str = "{";
		for (int i=0;i<children.size();i++) {
			str += children.get(i)+", ";
		}
		str = str.substring(0, str.length()-2)+"}";
		return str;
	}
	
	public ParentElement(String name) {
		this.name = name;
		// The user object starts out as the name, so tree views show the name until setUserObject
		// replaces it.
		setUserObject(name);
	}

	/** 
	 * Retrieves the attributes for the element.  The returned set of attributes 
	 * should be immutable.
	 *
	 * @return the set of attributes
	 */
	public abstract AttributeSet getAttributes();

	public void insert(MutableTreeNode newChild, int childIndex) {
		if (children == null) {
			children = new Vector();
		}
		// The child's parent is set to this element.
		children.add(childIndex, newChild);
		newChild.setParent(this);
	}
	
	public void remove(int childIndex) {
		if (children == null) {
			throw new IllegalStateException("Illegal attempt to remove element index "+childIndex+" when no elements existed.");
		}
		children.remove(childIndex);
	}
	
	public void remove(MutableTreeNode node) {
		if (children == null) {
			throw new IllegalStateException("Illegal attempt to remove an when no elements existed.  Element = "+node);
		}
		// Removes by equals(), the first match only; a missing node is ignored silently.
		children.remove(node);
	}
	
	public void setUserObject(Object data) { this.userObject = data; }
	public Object getUserObject() { return userObject; }

	public Enumeration children() {
		if (children == null) return new Vector().elements();
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public TreeNode getChildAt(int childIndex) {
		return (TreeNode)getElement(childIndex);
	}

	public int getChildCount() {
		return getElementCount();
	}

	public int getIndex(TreeNode node) {
		if (children == null) return -1;
		for (int i=0;i<getElementCount();i++) {
			// Matches by identity, not equals(), so an equal but distinct node gives -1.
			if (getElement(i) == node) return i;
		}
		return -1;
	}

	public TreeNode getParent() {
		return parent;
	}

	public boolean isLeaf() {
		if (children == null || children.size() == 0) return true;
		return false;
	}
	
	public void removeFromParent() {
		// A root node throws below rather than doing nothing.
		MutableTreeNode myParent = (MutableTreeNode)getParent();
		if (myParent != null) {
			myParent.remove(this);
		} else {
			throw new NullPointerException("Illegal call to removeFromParent(): this node has no parent.");
		}
	}
	
	public void setParent(MutableTreeNode newParent) {
		parent = newParent;
	}
	
	public Document getDocument() { return document; }
	
	public Element getElement(int index) {
		if (children == null) {
			throw new IllegalStateException("Illegal attempt to get a child of this paragraph when no children exist.");
		}
		return (Element)children.get(index);
	}

	/** 
	 * Retrieves the number of child elements.
	 *
	 * @return the number >= 0
	 */
	public int getElementCount() {
		if (children == null) return 0;
		return children.size();
	}

	/** 
	 * Returns the index of the child element containing the given model offset,
	 * or the last child if none contains it.
	 */
	public int getElementIndex(int offset) {
		// The range checks come first, so an element with no children fails in getStartOffset with
		// IllegalStateException.
		if (offset < getStartOffset()) {
			throw new IllegalArgumentException("Index ("+offset+") is less than the start index of this paragraph ("+getStartOffset()+".");
		}
		if (offset >= getEndOffset()) {
			throw new IllegalArgumentException("Index ("+offset+") is greater than or equal to the end index of this paragraph ("+getEndOffset()+".");
		}
		Element element = null;
		// Children are scanned in order and the first whose half-open range [start, end) holds the
		// offset wins.
		for (int i=0;i<getElementCount();i++) {
			element = getElement(i);
			if (offset >= element.getStartOffset() && offset < element.getEndOffset()) {
				return i;
			}
		}
		// An offset inside this element's range but in a gap between children maps to the last
		// child.
		if (element != null) return getElementCount()-1;
		throw new IllegalStateException("Illegal attempt to get the offset "+offset+" within a paragraph: paragraph is undefined.");
	}

	/** 
	 * Retrieves the end location within the model for this paragraph element.
	 *
	 * @return the end index in the model >= 0
	 * @see #getStartOffset
	 */
	public int getEndOffset() {
		if (children == null) {
			throw new IllegalStateException("Illegal attempt to get the end index of an undefined paragraph.");
		}
		// Start and end rely on children being kept in offset order; an empty but non-null list
		// makes get(-1) or get(0) throw.
		Element e = getElement(getElementCount()-1);
		return e.getEndOffset();
	}

	/** 
	 * Retrieves the start location within the model for this paragraph element.
	 *
	 * @return the start index in the model >= 0
	 * @see #getEndOffset
	 */
	public int getStartOffset() {
		if (children == null) {
			throw new IllegalStateException("Illegal attempt to get the start index of an undefined paragraph.");
		}
		Element e = getElement(0);
		return e.getStartOffset();
	}

	public String getName() { return name; }

	public Element getParentElement() {
		return (Element)getParent();
	}
	
	/**
	 * The children, name and user object are written; parent and document come back null after
	 * reading.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(children);
		out.writeObject(name);
		out.writeObject(userObject);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		children = (Vector)in.readObject();
		name = (String)in.readObject();
		userObject = in.readObject();
		// Parent links are not serialized, so each child is pointed back at this element after
		// reading.
		for (int i=0;i<getElementCount();i++) {
			Element elem = getElement(i);
			if (elem instanceof ParentElement) {
				((ParentElement)elem).setParent(this);
			} else if (elem instanceof BasicElement) {
				((BasicElement)elem).setParent(this);
			}
		}
	}

}
