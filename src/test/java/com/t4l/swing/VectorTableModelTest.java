package com.t4l.swing;

import static org.junit.Assert.*;

import com.t4l.util.WatchableVector;

import org.junit.Test;

public class VectorTableModelTest {

	/** With inverted rows, editing row 0 changes the last element, the one that row shows. */
	@Test
	public void editingAnInvertedRowChangesTheElementItShows() {
		WatchableVector v = new WatchableVector();
		// Row 0 shows v's last element, "c", so only v.get(2) may change and v.get(0) stays "a".
		v.add("a");
		v.add("b");
		v.add("c");
		VectorTableModel m = new VectorTableModel(v, true);
		m.setValueAt("x", 0, 0);
		assertEquals("x", m.getValueAt(0, 0));
		assertEquals("a", v.get(0));
		assertEquals("x", v.get(2));
	}
}
