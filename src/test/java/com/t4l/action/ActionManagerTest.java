/*
 * Tests ActionManager with two small Action subclasses. AddWord appends to a shared Vector and
 * removes the last element on undo. SetValue writes into a one-element int array and merges with
 * an earlier SetValue that has the same event key. Each test builds a new manager and performs
 * actions. It then checks the list or box after undo and redo, along with the performed-action
 * count, the dirty flag, the states listeners see, the thread the work ran on and the static undo
 * limit.
 */
package com.t4l.action;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ActionManagerTest {

	/** Adds a word to a list; undoing removes it. */
	static class AddWord extends Action {
		final Vector list;
		final String word;
		/**
		 * Set by a test before perform and returned from shouldRunInsideAWT.
		 */
		boolean insideAWT = false;
		/**
		 * Recorded by doWork so a test can check afterwards which thread did the work.
		 */
		boolean ranInsideAWT;

		AddWord(Vector list, String word, boolean transparent) throws LockedException {
			super(null, new Object[0], null);
			this.list = list;
			this.word = word;
			// A transparent action is undone and redone together with the action before it, as
			// transparentActionsGoWithThePreviousOne checks.
			setTransparent(transparent);
		}

		protected void doWork() {
			ranInsideAWT = javax.swing.SwingUtilities.isEventDispatchThread();
			list.add(word);
		}

		protected void undoWork() {
			// Removing the last element only undoes this action's word when actions are undone in
			// reverse order of doing.
			list.remove(list.size() - 1);
		}

		/**
		 * Returning false keeps each AddWord as its own undo step.
		 */
		protected boolean concatenateAfter(Action earlierAction) {
			return false;
		}

		public boolean shouldRunInsideAWT() {
			return insideAWT;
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
		// A redo with nothing left to redo leaves the list as it was.
		assertEquals("nothing left to redo", "[a, b]", list.toString());

		m.undo();
		m.perform(new AddWord(list, "c", false));
		m.redo();
		// Performing c after the undo drops b from the redo list, so the redo does nothing.
		assertEquals("a new action drops what was undone", "[a, c]", list.toString());
	}

	/** Sets a value; steps of one drag (the same event key) merge into one undo step. */
	static class SetValue extends Action {
		final int[] box;
		final int newValue;
		final String eventKey;
		int oldValue;

		SetValue(int[] box, int newValue, String eventKey) throws LockedException {
			super(null, new Object[0], null);
			this.box = box;
			this.newValue = newValue;
			this.eventKey = eventKey;
			// The old value is taken when the action is built, so an action built well before
			// perform would undo to a stale value.
			this.oldValue = box[0];
		}

		protected void doWork() {
			box[0] = newValue;
		}

		protected void undoWork() {
			box[0] = oldValue;
		}

		/**
		 * The cast assumes only SetValue actions reach this manager in the tests that use it.
		 */
		protected boolean concatenateAfter(Action earlierAction) {
			SetValue earlier = (SetValue) earlierAction;
			if (!eventKey.equals(earlier.eventKey)) return false;
			// Taking over the earlier step's old value lets one undo go back to before the whole
			// drag: drag1 sets 0 to 1, then 1 to 2, and the merged step keeps old value 0.
			oldValue = earlier.oldValue;
			return true;
		}
	}

	@Test
	public void stepsOfOneDragUndoTogether() throws Exception {
		int[] box = {0};
		ActionManager m = new ActionManager();
		m.perform(new SetValue(box, 1, "drag1"));
		m.perform(new SetValue(box, 2, "drag1"));
		m.perform(new SetValue(box, 3, "drag2"));
		// Three performs but two steps, because both drag1 steps merged.
		assertEquals(2, m.getPerformedActionCount());
		m.undo();
		// The first undo undoes drag2 (3 back to 2), and the second undoes the merged drag1 (2
		// back to 0).
		assertEquals(2, box[0]);
		m.undo();
		assertEquals(0, box[0]);
	}

	/** An action that asks for the AWT thread is done there, and perform returns when it is done. */
	@Test
	public void actionsRunInTheThreadTheyAskFor() throws Exception {
		Vector list = new Vector();
		ActionManager m = new ActionManager();
		AddWord a = new AddWord(list, "a", false);
		a.insideAWT = true;
		m.perform(a);
		assertTrue(a.ranInsideAWT);
		// perform has returned only after the work finished on the AWT thread.
		assertEquals(Action.STATE_FINISHED, a.getState());
		AddWord b = new AddWord(list, "b", false);
		m.perform(b);
		// With insideAWT false the work runs off the event dispatch thread.
		assertFalse(b.ranInsideAWT);
		assertEquals("[a, b]", list.toString());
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
		// The undo takes back both b2 and the b before it.
		assertEquals("[a]", list.toString());
		m.redo();
		assertEquals("[a, b, b2]", list.toString());
	}

	@Test
	public void dirtyStateAndListeners() throws Exception {
		Vector list = new Vector();
		final Vector events = new Vector();
		ActionManager m = new ActionManager();
		// Each event records the state number of the action that fired it.
		m.addActionListener(e -> events.add(((Action) e.getSource()).getState()));
		assertFalse(m.isDirty());
		m.perform(new AddWord(list, "a", false));
		assertTrue(m.isDirty());
		m.savePerformed();
		assertFalse(m.isDirty());
		m.undo();
		assertTrue(m.isDirty());
		m.redo();
		// The dirty flag follows the position relative to the last save, so redoing back to it
		// clears the flag again.
		assertFalse("back at the saved state", m.isDirty());
		// One event each for perform, undo and redo; perform and redo report the same state.
		assertEquals("[1, 3, 1]", events.toString());
	}

	@Test
	public void undoLimit() throws Exception {
		long old = ActionManager.undoLimit;
		// undoLimit is static, so the finally block restores it to keep the limit of 2 out of
		// other tests.
		ActionManager.undoLimit = 2;
		try {
			Vector list = new Vector();
			ActionManager m = new ActionManager();
			for (int i = 0; i < 4; i++) m.perform(new AddWord(list, "w" + i, false));
			// Of four performs only two stay undoable, so the third undo finds nothing and w0 and
			// w1 remain.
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
