/*
 * Checks that SortedListModel keeps its elements in comparator order. Elements that compare equal
 * stay in insertion order, a new comparator sorts the list again, and each add event reports the
 * row the element landed in.
 */
package com.t4l.swing;

import static org.junit.Assert.*;

import java.util.Comparator;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class SortedListModelTest {

	/**
	 * Reads the rows as text: JLabels by their label text, other objects by toString.
	 */
	static String[] texts(SortedListModel m) {
		String[] s = new String[m.getSize()];
		for (int a = 0; a < s.length; a++) {
			Object o = m.getElementAt(a);
			s[a] = o instanceof JLabel ? ((JLabel) o).getText() : o.toString();
		}
		return s;
	}

	@Test
	public void labelsAreKeptInTextOrderIgnoringCase() {
		SortedListModel m = new SortedListModel();
		final Vector added = new Vector();
		m.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				// Records index0 of every add event, in the order the events arrive.
				added.add(new Integer(e.getIndex0()));
			}
			public void intervalRemoved(ListDataEvent e) {
			}
			public void contentsChanged(ListDataEvent e) {
			}
		});
		m.add(new JLabel("pear"));
		m.add(new JLabel("Apple"));
		m.addAll(new Object[] { new JLabel("banana"), new JLabel("cherry") });
		assertArrayEquals(new String[] { "Apple", "banana", "cherry", "pear" }, texts(m));
		// each element is announced at the row it went to
		assertEquals(new Integer(0), added.get(1));
		// The events read pear at 0, then Apple at 0 in front of it, then banana, the first from
		// addAll, at 1.
		assertEquals(new Integer(1), added.get(2));
	}

	@Test
	public void equalElementsKeepTheirOrderAndANewComparatorSortsAgain() {
		SortedListModel m = new SortedListModel();
		JLabel first = new JLabel("same"), second = new JLabel("same");
		m.add(first);
		m.add(new JLabel("alpha"));
		m.add(second);
		// alpha sorts first, and the two equal labels keep the order they were added in.
		assertSame(first, m.getElementAt(1));
		assertSame(second, m.getElementAt(2));

		m.setComparator(new Comparator() {
			public int compare(Object a, Object b) {
				// Comparing b to a reverses the order, so texts sort descending.
				return ((JLabel) b).getText().compareTo(((JLabel) a).getText());
			}
		});
		// Setting the comparator sorts the existing elements again with no new add.
		assertArrayEquals(new String[] { "same", "same", "alpha" }, texts(m));
		m.add(new JLabel("beta"));
		// beta lands between same and alpha under the descending order.
		assertArrayEquals(new String[] { "same", "same", "beta", "alpha" }, texts(m));

		assertTrue(m.removeElement(first));
		// Removing an element that is already gone gives false.
		assertFalse(m.removeElement(first));
		assertEquals(-1, m.indexOf(first));
		m.removeAllElements();
		assertEquals(0, m.getSize());
	}
}
