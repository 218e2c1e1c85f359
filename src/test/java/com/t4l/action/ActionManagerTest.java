package com.t4l.action;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ActionManagerTest {

	/** Adds a word to a list; undoing removes it. */
	static class AddWord extends Action {
		final Vector list;
		final String word;

		AddWord(Vector list, String word, boolean transparent) throws LockedException {
			super(null, new Object[0], null);
			this.list = list;
			this.word = word;
			setTransparent(transparent);
		}

		protected void doWork() {
			list.add(word);
		}

		protected void undoWork() {
			list.remove(list.size() - 1);
		}

		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}

		public boolean shouldRunInsideAWT() {
			return false;
		}
	}

	@Test
	public void undoAndRedo() throws Exception {
		Vector list = new Vector();
		ActionManager m = new ActionManager();
		m.perform(new AddWord(list, "a", false));
		m.perform(new AddWord(list, "b", false));
		assertEquals("[a, b]", list.toString());
		assertEquals(2, m.getPerformedActionCount());

		m.undo();
		assertEquals("[a]", list.toString());
		m.redo();
		assertEquals("[a, b]", list.toString());
		m.redo();
		assertEquals("nothing left to redo", "[a, b]", list.toString());

		m.undo();
		m.perform(new AddWord(list, "c", false));
		m.redo();
		assertEquals("a new action drops what was undone", "[a, c]", list.toString());
	}

	/** A transparent action is undone and redone with the action before it. */
	@Test
	public void transparentActionsGoWithThePreviousOne() throws Exception {
		Vector list = new Vector();
		ActionManager m = new ActionManager();
		m.perform(new AddWord(list, "a", false));
		m.perform(new AddWord(list, "b", false));
		m.perform(new AddWord(list, "b2", true));
		m.undo();
		assertEquals("[a]", list.toString());
		m.redo();
		assertEquals("[a, b, b2]", list.toString());
	}

	@Test
	public void dirtyStateAndListeners() throws Exception {
		Vector list = new Vector();
		final Vector events = new Vector();
		ActionManager m = new ActionManager();
		m.addActionListener(e -> events.add(((Action) e.getSource()).getState()));
		assertFalse(m.isDirty());
		m.perform(new AddWord(list, "a", false));
		assertTrue(m.isDirty());
		m.savePerformed();
		assertFalse(m.isDirty());
		m.undo();
		assertTrue(m.isDirty());
		m.redo();
		assertFalse("back at the saved state", m.isDirty());
		assertEquals("[1, 3, 1]", events.toString());
	}

	@Test
	public void undoLimit() throws Exception {
		long old = ActionManager.undoLimit;
		ActionManager.undoLimit = 2;
		try {
			Vector list = new Vector();
			ActionManager m = new ActionManager();
			for (int i = 0; i < 4; i++) m.perform(new AddWord(list, "w" + i, false));
			assertEquals(2, m.getPerformedActionCount());
			m.undo();
			m.undo();
			m.undo();
			assertEquals("[w0, w1]", list.toString());
		} finally {
			ActionManager.undoLimit = old;
		}
	}
}
