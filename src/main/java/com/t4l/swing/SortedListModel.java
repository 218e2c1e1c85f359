package com.t4l.swing;

import java.text.Collator;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;

/**
 * A list model that keeps its elements in order.
 * <P>By default elements are ordered by their text (a label's text, or else
 * <code>toString()</code>) as the locale sorts it, ignoring case; <code>setComparator()</code>
 * gives another order. Equal elements keep the order they were added in.
 */
public class SortedListModel extends AbstractListModel {
	private static final long serialVersionUID = 1L;

	/** Compares the text of two elements the way the locale sorts words. */
	public static final Comparator TEXT_COMPARATOR = new Comparator() {
		Collator collator = Collator.getInstance();
		{
			// Secondary strength ignores case but still tells accented letters from plain ones.
			collator.setStrength(Collator.SECONDARY);
		}

		public int compare(Object o1, Object o2) {
			return collator.compare(getText(o1), getText(o2));
		}

		String getText(Object obj) {
			if (obj instanceof JLabel) {
				String s = ((JLabel) obj).getText();
				return s == null ? "" : s;
			}
			return String.valueOf(obj);
		}
	};

	Vector elements = new Vector();
	Comparator comparator = TEXT_COMPARATOR;

	public synchronized int getSize() {
		return elements.size();
	}

	public synchronized Object getElementAt(int index) {
		// An index out of range gives null rather than an exception.
		if (index < 0 || index >= elements.size())
			return null;
		return elements.get(index);
	}

	public synchronized int indexOf(Object obj) {
		return elements.indexOf(obj);
	}

	public synchronized boolean contains(Object obj) {
		return elements.contains(obj);
	}

	/** Sets the order of this model (null for the default order) and sorts the elements again. */
	public synchronized void setComparator(Comparator c) {
		if (c == null)
			c = TEXT_COMPARATOR;
		comparator = c;
		if (elements.size() == 0)
			return;
		// Adding the elements again one by one, in their old order, sorts them under the new
		// comparator while equal elements keep their former order.
		Object[] array = elements.toArray();
		elements.clear();
		for (int a = 0; a < array.length; a++)
			elements.add(findIndex(array[a]), array[a]);
		fireContentsChanged(this, 0, elements.size() - 1);
	}

	public Comparator getComparator() {
		return comparator;
	}

	/** The index where a new element goes: after every element that is not greater than it. */
	int findIndex(Object obj) {
		int low = 0, high = elements.size();
		while (low < high) {
			int mid = (low + high) / 2;
			// "<= 0" moves past equal elements, so a new element lands after its equals and equal
			// elements keep the order they were added in.
			if (comparator.compare(elements.get(mid), obj) <= 0)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	/** Adds an element at its place in the order. */
	public synchronized void add(Object obj) {
		int i = findIndex(obj);
		elements.add(i, obj);
		fireIntervalAdded(this, i, i);
	}

	public synchronized void addAll(Object[] array) {
		for (int a = 0; a < array.length; a++)
			add(array[a]);
	}

	public synchronized void addAll(Collection c) {
		addAll(c.toArray());
	}

	public synchronized boolean removeElement(Object obj) {
		// Only the first equal element is removed, and only its index is reported.
		int i = elements.indexOf(obj);
		if (i < 0)
			return false;
		elements.remove(i);
		fireIntervalRemoved(this, i, i);
		return true;
	}

	public synchronized void removeAllElements() {
		int size = elements.size();
		if (size == 0)
			return;
		elements.clear();
		fireIntervalRemoved(this, 0, size - 1);
	}
}
