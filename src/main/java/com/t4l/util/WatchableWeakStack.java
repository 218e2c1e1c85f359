package com.t4l.util;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * The <code>WatchableWeakStack</code> class represents a last-in-first-out stack of objects. When a stack is first created, it contains no items. The elements are held by weak or soft references.
 */

public class WatchableWeakStack extends WatchableVector {

	/**
	 * If true will use SoftReferences otherwise it will use a
	 * WeakReference
	 */
	private boolean usingSoftReferences = false;

	/**
	 * Creates an empty Stack.
	 */
	public WatchableWeakStack() {
		super();
	}

	/**
	 * Creates an empty Stack specifying whether to use
	 * SoftReference
	 */
	public WatchableWeakStack(boolean useSoftReferences) {
		this();
		setUsingSoftReferences(useSoftReferences);
	}

	/**
	 * Returns true if this WatchableWeakStack uses
	 * SoftReference
	 */
	public synchronized boolean isUsingSoftReferences() {
		return usingSoftReferences;
	}

	/**
	 * Sets the value for using SoftReference. If set to
	 * true this uses SoftReference. If set to false uses
	 * regular WeakReferences.
	 */
	public synchronized void setUsingSoftReferences(boolean useSoftReferences) {
		usingSoftReferences = useSoftReferences;
	}

	/**
	 * Tests if this stack is empty.
	 */
	public synchronized boolean empty() {
		// An element counts only if its referent is still reachable, so a stack of cleared
		// references reports empty even though size is not zero.
		int s = size();
		if (s == 0) return true;
		boolean empty = true;
		for (int i=0;i<s;i++) {
			Object obj = get(i);
			if (obj != null) {
				empty = false;
			}
		}
		return empty;
	}

	/**
	 * Returns the position where an object is on this stack. If the object <code>o</code> occurs as an item in this stack, this method returns the distance from the top of the stack of the occurrence nearest the top of the stack; the topmost item on the stack is considered to be at distance <code>1</code>. The <code>equals</code> method is used to compare <code>o</code> to the items in this stack.
	 */
	public synchronized int search(Object o) {
		if (o == null) {
			throw new NullPointerException(
					"Illegal attempt to search a list for a null object.");
		}
		int s = size();
		for (int i=s-1;i>=0;i--) {
			Object obj = get(i);
			if ((obj != null) && (o.equals(obj))) {
				// Distance is counted from the top: with size 5, a match at index 4 returns 1. The
				// scan starts at the top, so the first match found is the one nearest the
				// top.
				return s - i;
			}
		}
		return -1;
	}

	/**
	 * Looks at the object at the top of this stack without removing it from the stack.
	 */
	public synchronized Object peek() {
		// An empty stack throws; a nonempty top whose referent was collected returns null.
		int l = size() - 1;
		if (l < 0) throw new EmptyStackException();
		return get(l);
	}

	/**
	 * Removes the object at the top of this stack and returns that object as the value of this function.
	 */
	public synchronized Object pop() {
		int l = size() - 1;
		if (l < 0) throw new EmptyStackException();
		// The value is read before removal so the caller still gets the unwrapped object.
		Object obj = get(l);
		remove(l);
		return obj;
	}

	/**
	 * Returns a WeakReference or SoftReference depending on
	 * the values of isUsingSoftReferences()
	 */
	private Reference makeReference(Object obj) {
		// An existing Reference is stored as given, so it is never wrapped twice.
		if (obj instanceof Reference) return (Reference)obj;
		if (usingSoftReferences) {
			return new SoftReference(obj);
		} else {
			return new WeakReference(obj);
		}
	}

	/**
	 * Pushes an item onto the top of this stack.
	 */
	public synchronized Object push(Object obj) {
		return super.push(makeReference(obj));
	}

	/*
	  * Replaces vector methods with weak references
	  */

	/**
	 * Inserts the specified element at the specified position in this Vector.
	 */
	public synchronized void add(int index, Object element) {
		super.add(index,makeReference(element));
	}

	/**
	 * Appends the specified element to the end of this Vector.
	 */
	public synchronized boolean add(Object o) {
		return super.add(makeReference(o));
	}

	/**
	 * Appends all of the elements in the specified Collection to the end of this Vector, in the order that they are returned by the specified Collection's Iterator.
	 */
	public synchronized boolean addAll(Collection c) {
		// Wraps every element first so the superclass receives only references in a single bulk
		// add.
		Vector v = new Vector(c.size());
		Iterator i = c.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			v.add(makeReference(obj));
		}
		return super.addAll(v);
	}

	/**
	 * Inserts all of the elements in the specified Collection into this Vector at the specified position. 
	 */
	public synchronized boolean addAll(int index, Collection c) {
		Vector v = new Vector(c.size());
		Iterator i = c.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			v.add(makeReference(obj));
		}
		return super.addAll(index, v);
	}

	/**
	 * Adds the specified component to the end of this Vector, increasing its size by one.
	 */
	public synchronized void addElement(Object object) {
		super.addElement(makeReference(object));
	}

	/**
	 * Returns a clone of this vector. 
	 */
	public synchronized Object clone() {
		return new WatchableWeakStack(this);
	}

	/**
	 * Creates a stack holding the same elements as the
	 * given stack.
	 */
	public WatchableWeakStack(WatchableWeakStack w) {
		// Goes through addAll, which reads unwrapped values from the source and wraps them again
		// with this stack's own default reference type.
		this.addAll(w);
	}

	/**
	 * Tests if the specified object is a component in this vector.
	 */
	public synchronized boolean contains(Object item) {
		if (item == null) {
			throw new NullPointerException(
					"Illegal attempt to search a list for a null element.");
		}
		int l = size();
		for (int i=0;i<l;i++) {
			Object obj = get(i);
			if ((obj != null) &&
					((obj == item) ||
							obj.equals(item))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this Collection contains all of the elements in the specified Collection. 
	 */
	public synchronized boolean containsAll(Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (this.contains(obj)==false) return false;
		}
		return true;
	}

	/**
	 * Copies the components of this vector into the specified array.
	 */
	public synchronized void copyInto(Object anArray[]) {
		int l = size();
		for (int i=0;i<l;i++) {
			// Writes unwrapped values; the array must hold at least size elements.
			anArray[i] = get(i);
		}
	}

	/**
	 * Returns the component at the specified index. 
	 */
	public synchronized Object elementAt(int index) {
		Object obj = super.elementAt(index);
		if (obj instanceof Reference) obj = ((Reference)obj).get();
		return obj;
	}
	
	public synchronized Enumeration elements() {
		return new DereferenceEnumeration(super.elements());
	}
	
	class DereferenceEnumeration implements Enumeration {
		
		Enumeration enum_;
		
		public DereferenceEnumeration(Enumeration e) {
			enum_ = e;
		}

		public boolean hasMoreElements() {
			return enum_.hasMoreElements();
		}

		public Object nextElement() {
			Object obj = enum_.nextElement();
			if (obj instanceof Reference) obj = ((Reference)obj).get();
			return obj;
		}
		
	};

	/**
	 * Compares the specified Object with this Vector for equality.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Vector)) return false;
		if (obj == this) return true;
		Vector v = (Vector)obj;
		int l = size();
		if (v.size() != l) return false;
		for (int i=0;i<l;i++) {
			// Both sides are compared by get, which unwraps; a collected element reads as null and
			// matches only a null.
			Object obj1 = v.get(i);
			Object obj2 = this.get(i);
			if ((obj1 == null) && (obj2 == null)) {}
			else if ((obj1 == null) || (obj2 == null))
				return false;
			else if (obj1.equals(obj2) != true)
				return false;
		}
		return true;
	}

	/**
	 * Returns the first component (the item at index 0) of this vector. 
	 */
	public synchronized Object firstElement() {
		Object obj = super.firstElement();
		if (obj instanceof Reference) obj = ((Reference)obj).get();
		return obj;
	}

	/**
	 * Returns the element at the specified position in this Vector.
	 * @param index index of element to return. 
	 */
	public synchronized Object get(int index) {
		Object obj = super.get(index);
		if (obj instanceof Reference) obj = ((Reference)obj).get();
		return obj;
	}

	/**
	 * Searches for the first occurence of the given argument, testing for equality using the equals method. 
	 */
	public synchronized int indexOf(Object elem) {
		// elem must not be null, since equals is called on it once a non-null element is found.
		int l = size();
		for (int i=0;i<l;i++) {
			Object obj = get(i);
			if ((obj != null) &&
					((elem == obj) ||
							elem.equals(obj))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches for the first occurence of the given argument, beginning the search at index, and testing for equality using the equals method.
	 */
	public synchronized int indexOf(Object elem, int index) {
		int l = size();
		for (int i=index;i<l;i++) {
			Object obj = get(i);
			if ((obj != null) &&
					((elem == obj) ||
							elem.equals(obj))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Inserts the specified object as a component in this vector at the specified index.
	 */
	public synchronized void insertElementAt(Object obj, int index) {
		super.insertElementAt(makeReference(obj), index);
	}

	/**
	 * Returns the last component of the vector.
	 */
	public synchronized Object lastElement() {
		Object obj = super.lastElement();
		if (obj instanceof Reference) obj = ((Reference)obj).get();
		return obj;
	}

	/**
	 * Returns the index of the last occurrence of the specified object in this Vector.
	 */
	public synchronized int lastIndexOf(Object elem) {
		int l = size();
		l = size();
		for (int i=(l-1);i>=0;i--) {
			Object obj = get(i);
			if ((obj != null) &&
					((elem == obj) ||
							obj.equals(elem))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the last occurrence of the specified object in this Vector.
	 */
	public synchronized int lastIndexOf(Object elem, int index) {
		// The scan starts at the given index and moves toward zero; that index must be below size.
		for (int i=index;i>=0;i--) {
			Object obj = get(i);
			if ((obj != null) &&
					((elem == obj) ||
							obj.equals(elem))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the element at the specified position in this Vector. 
	 */
	public synchronized Object remove(int index) {
		Object obj = super.remove(index);
		if (obj instanceof Reference) obj = ((Reference)obj).get();
		return obj;

	}

	/**
	 * Removes the first occurrence of the specified element in this Vector. 
	 */
	public synchronized boolean remove(Object o) {
		int l = size();
		for (int i=0;i<l;i++) {
			Object obj = get(i);
			if ((obj != null) &&
					((o == obj) ||
							o.equals(obj))) {
				// Removes through the superclass by index so the stored reference is dropped
				// without another equals scan.
				super.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes from this Collection all of its elements that are contained in the specified Collection.
	 */
	public synchronized boolean removeAll(Collection c) {
		Thread thread = Thread.currentThread();
		boolean outerMost = false;
		// Only the outermost call on this thread registers itself, so nested calls through remove
		// do not also fire listeners; the one notification happens in finally after all removals.
		if (reservations.contains(thread) == false) {
			reservations.add(thread);
			outerMost = true;
		}
		boolean changed = false;
		try {
			Iterator i = c.iterator();
			while (i.hasNext()) {
				Object obj = i.next();
				if (remove(obj)) changed = true;
			}
			return changed;
		} finally {
			// The reservation is cleared even if an exception stops the loop, so later calls on
			// this thread notify again.
			if (outerMost) {
				if (changed) {
					fireListeners(0, 0, size()-1);
				}
				reservations.remove(thread);
			}
		}
	}

	/**
	 * Removes the first (lowest-indexed) occurrence of the argument from this vector. 
	 */
	public synchronized boolean removeElement(Object obj) {
		int l = size();
		for (int i=0;i<l;i++) {
			Object obj2 = get(i);
			if ((obj2 != null) &&
					((obj == obj2) ||
							obj.equals(obj2))) {
				super.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Retains only the elements in this Collection that are contained in the specified Collection. Another way to think of this is that it removes from this Collection all of its elements that are not contained in the specified Collection.
	 */
	public synchronized boolean retainAll(Collection c) {
		Thread thread = Thread.currentThread();
		boolean outerMost = false;
		// Same outermost-call rule as removeAll: listeners fire once, after every element has been
		// checked.
		if (reservations.contains(thread) == false) {
			reservations.add(thread);
			outerMost = true;
		}
		boolean changed = false;
		try {
			int j=0;
			// Size is reread each pass because removals shift later elements down; j only advances
			// when the element at j is kept.
			while (j<size()) {
				Object obj = get(j);
				// Elements whose referent was collected are always dropped, whatever the given
				// collection holds.
				if (obj == null) {
					remove(j);
					changed = true;
				} else {
					Iterator i = c.iterator();
					boolean found = false;
					while ((i.hasNext()) && (found == false)) {
						Object obj2 = i.next();
						// Identity is tested before equals, and obj is known to be non-null here.
						if ((obj == obj2) ||
								obj.equals(obj2)) {
							found = true;
							break;
						}
					}
					if (found) {
						j++;
					} else {
						remove(j);
						changed = true;
					}
				}
			}
			return changed;
		} finally {
			if (outerMost) {
				if (changed) {
					fireListeners(0, 0, size()-1);
				}
				reservations.remove(thread);
			}
		}
	}

	/**
	 * Replaces the element at the specified position in this Vector with the specified element. 
	 */
	public synchronized Object set(int index, Object element) {
		// Captures the unwrapped old value before replacing it, which is null if it was already
		// collected.
		Object old = this.get(index);
		super.set(index, makeReference(element));
		return old;
	}

	/**
	 * Sets the component at the specified index of this vector to be the specified object.
	 */
	public synchronized void setElementAt(Object obj, int index) {
		super.setElementAt(makeReference(obj), index);
	}

	/**
	 * Returns a new list of the elements that are still present between the specified fromIndex, inclusive and toIndex, exclusive.
	 */
	public synchronized List subList(int fromIndex, int toIndex) {
		// Returns a detached copy, not a view; collected elements are skipped, so its size can be
		// smaller than toIndex minus fromIndex.
		Vector v = new Vector();
		for (int i=fromIndex;i<toIndex;i++) {
			Object obj = get(i);
			if (obj != null) v.add(obj);
		}
		return v;
	}

	/**
	 * Returns an array containing all of the elements in this Collection.
	 */
	public synchronized Object[] toArray() {
		int l = size();
		Object[] t = new Object[l];
		for (int i=0;i<l;i++) {
			t[i] = get(i);
		}
		return t;
	}

	public synchronized Object[] toArray(Object[] a) {
		int s = size();
		if (a.length < s)
			a = (Object[])Array.newInstance(a.getClass().getComponentType(), s);
		for (int i=0;i<s;i++) {
			a[i] = get(i);
		}
		if (a.length > s) {
			a[s] = null;
		}
		return a;
	}

	/**
	 * Returns a string representation of this Vector.
	 */
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		int l = size();
		// Joins with ", " between items and none after the last; collected elements print as null.
		for (int i=0;i<(l-1);i++) {
			sb.append(get(i)+", ");
		}
		if (l > 0) sb.append(get(l-1));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Returns an iterator over the elements in this list in proper sequence. 
	 */
	public synchronized Iterator iterator() {
		return new DereferenceIterator(super.iterator());
	}

	/**
	 * Returns a list iterator of the elements in this list (in proper sequence). 
	 */
	public synchronized ListIterator listIterator() {
		ListIterator listIt = super.listIterator();
		// Wraps the superclass iterator only if it is not already unwrapping, so values are
		// unwrapped exactly once.
		if (listIt instanceof DereferenceListIterator) return listIt;
		else return new DereferenceListIterator(listIt);
	}

	/**
	 * Returns a list iterator of the elements in this list (in proper sequence), starting at the specified position in the list.
	 */
	public synchronized ListIterator listIterator (int index) {
		ListIterator listIt = super.listIterator(index);
		if (listIt instanceof DereferenceListIterator) return listIt;
		else return new DereferenceListIterator(listIt);
	}
	
	class DereferenceIterator implements Iterator  {
		
		Iterator delegate;
		
		public DereferenceIterator(Iterator i) {
			delegate = i;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public void remove() {
			delegate.remove();
		}

		public Object next() {
			Object obj = delegate.next();
			if (obj instanceof Reference) return ((Reference)obj).get();
			else return obj;
		}
		
	}
	
	class DereferenceListIterator implements ListIterator  {
		
		ListIterator delegate;
		
		public DereferenceListIterator(ListIterator i) {
			delegate = i;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public void remove() {
			delegate.remove();
		}

		public Object next() {
			Object obj = delegate.next();
			if (obj instanceof Reference) return ((Reference)obj).get();
			else return obj;
		}

		public void add(Object o) {
			// Objects added or set through the iterator are wrapped like any other insertion.
			delegate.add(makeReference(o));
		}

		public boolean hasPrevious() {
			return delegate.hasPrevious();
		}

		public int nextIndex() {
			return delegate.nextIndex();
		}

		public Object previous() {
			Object obj = delegate.previous();
			if (obj instanceof Reference) return ((Reference)obj).get();
			else return obj;
		}

		public int previousIndex() {
			return delegate.previousIndex();
		}

		public void set(Object o) {
			delegate.set(makeReference(o));
		}
		
	}
	
}
