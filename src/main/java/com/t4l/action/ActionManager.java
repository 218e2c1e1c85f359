package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Performs the <code>Action</code>s of one document and keeps them so they can be undone
 * and redone.
 * <p>
 * A transparent action is undone and redone together with the action before it.
 * At most <code>undoLimit</code> actions are kept.
 * <p>
 * This also runs timed <code>Runnable</code>s (cursor blinkers, animations...) in the AWT thread.
 */
public class ActionManager {
	public static Strings strings = new Strings("com/t4l/action/resources/messages");

	/** The most actions that are kept for undoing. */
	public static long undoLimit = (PreferenceManager.roaming == null) ? 50 :
		PreferenceManager.roaming.getLong(UndoLimitPreference.prefKey, 50);

	/** Performed actions, oldest first. */
	private final Vector performed = new Vector();
	/** Undone actions, most recently undone last. */
	private final Vector undone = new Vector();
	private final Vector listeners = new Vector();
	/** The action that was last performed when the document was saved (null: none). */
	private Action savedAction = null;
	/**
	 * Set when the saved action leaves the undo list, so the document stays dirty until the next
	 * save or revert.
	 */
	private boolean savedStateLost = false;
	/**
	 * How many run calls are in progress, on any thread; waitForActionsToFinish waits for 0.
	 */
	private int running = 0;
	private DocumentEditor docEditor;

	public ActionManager() {
	}

	public ActionManager(DocumentEditor docEditor) {
		this.docEditor = docEditor;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public void setDocumentEditor(DocumentEditor docEditor) {
		this.docEditor = docEditor;
	}

	/**
	 * Performs an action (in the AWT thread, if it asks for that) and keeps it for undoing.
	 * Whatever was undone before can no longer be redone.
	 */
	public void perform(final Action action) {
		// Runs before the lock is taken: while it waits on the AWT thread, that thread can still
		// call canUndo and the other synchronized methods.
		run(action, true);
		synchronized (this) {
			// An action that did not finish is not kept, listeners are not told, and what was
			// undone can still be redone.
			if (action.getState() != Action.STATE_FINISHED) return;
			// An action that merges with the one before it (a drag, for example) replaces it, so both undo as one.
			if (action.concatenate(peek()) && pop() == savedAction) savedStateLost = true;
			performed.add(action);
			undone.clear();
			// Drops the oldest first: with undoLimit 50, the 51st action pushes out the first.
			// Dropping the saved action means undo can no longer reach the saved state.
			while (performed.size() > undoLimit) {
				if (performed.remove(0) == savedAction) savedStateLost = true;
			}
		}
		// Listeners are called outside the lock, on the caller's thread.
		fireActionListeners(action);
	}

	/** Undoes the last action (and, if it was transparent, the ones before it up to a non-transparent one). */
	public void undo() {
		Action action;
		// Keeps undoing while the action just undone is transparent, so it goes back with the one
		// before it; stops when the list is empty.
		do {
			synchronized (this) {
				if (performed.isEmpty()) return;
				action = (Action) performed.remove(performed.size() - 1);
			}
			// If undoAction throws, the action has already left performed and is not put in
			// undone.
			run(action, false);
			synchronized (this) {
				undone.add(action);
			}
			fireActionListeners(action);
		} while (action.isTransparent());
	}

	/** Redoes the last undone action, and the transparent actions that followed it. */
	public void redo() {
		Action action;
		do {
			synchronized (this) {
				if (undone.isEmpty()) return;
				action = (Action) undone.remove(undone.size() - 1);
			}
			run(action, true);
			synchronized (this) {
				performed.add(action);
			}
			fireActionListeners(action);
			// Looks at the next undone action without removing it: it is redone in this call only
			// if it is transparent.
			synchronized (this) {
				if (undone.isEmpty()) return;
				action = (Action) undone.get(undone.size() - 1);
			}
		} while (action.isTransparent());
	}

	public synchronized boolean canUndo() {
		return !performed.isEmpty();
	}

	public synchronized boolean canRedo() {
		return !undone.isEmpty();
	}

	/** The last performed action, or null. */
	public synchronized Action peek() {
		return performed.isEmpty() ? null : (Action) performed.get(performed.size() - 1);
	}

	/** Removes the last performed action from the undo list (without undoing it). */
	public synchronized Action pop() {
		return performed.isEmpty() ? null : (Action) performed.remove(performed.size() - 1);
	}

	/** How many actions can be undone. */
	public synchronized int getPerformedActionCount() {
		return performed.size();
	}

	/** Whether actions were done or undone since the document was last saved (or reverted). */
	public synchronized boolean isDirty() {
		// An empty list matches a save made with nothing performed, where savedAction is null.
		return savedStateLost || peek() != savedAction;
	}

	/** Records that the document was saved in its present state. */
	public synchronized void savePerformed() {
		savedAction = peek();
		savedStateLost = false;
	}

	/** The document went back to its saved state: nothing can be undone or redone. */
	public synchronized void revertPerformed() {
		performed.clear();
		undone.clear();
		savedAction = null;
		savedStateLost = false;
	}

	/** Waits until no action of this manager is being done or undone. */
	public synchronized void waitForActionsToFinish() {
		// Loops because every finished run calls notifyAll while other runs may still be going.
		while (running > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, with actions possibly still running.
				return;
			}
		}
	}

	public void addActionListener(ActionListener l) {
		// A listener added twice is still called once per event.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	protected void fireActionListeners(Action action) {
		// Copied so listeners may add or remove listeners while being called.
		Object[] array = listeners.toArray();
		for (int a = 0; a < array.length; a++) {
			((ActionListener) array[a]).actionPerformed(new ActionEvent(action, 0, (String) action.getValue(javax.swing.Action.NAME)));
		}
	}

	private void run(final Action action, final boolean doIt) {
		synchronized (this) {
			running++;
		}
		try {
			Runnable r = new Runnable() {
				public void run() {
					try {
						if (doIt) action.doAction();
						else action.undoAction();
					} catch (RuntimeException e) {
						// Runtime exceptions pass as they are; checked ones are wrapped so the
						// Runnable can throw them.
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			// Runs directly on the AWT thread, since invokeAndWait there would throw.
			if (!action.shouldRunInsideAWT() || SwingUtilities.isEventDispatchThread()) {
				r.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(r);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Unwraps the failure so the caller sees the action's own exception.
					Throwable t = e.getCause();
					if (t instanceof RuntimeException) throw (RuntimeException) t;
					throw new RuntimeException(t);
				} catch (InterruptedException e) {
					// Logged, not thrown; the action may not have run.
					ErrorManager.println(e);
				}
			}
		} finally {
			// Runs even when the action throws, so waitForActionsToFinish is not left waiting.
			synchronized (this) {
				running--;
				notifyAll();
			}
		}
	}

	/** Frees what memory can be freed (after a save, for example). */
	public static void cleanMemory() {
		System.gc();
	}

	/** The preference that sets <code>undoLimit</code>. */
	public static Preference createUndoLimitPanel() {
		return new UndoLimitPreference();
	}

	private static final Hashtable timers = new Hashtable();

	/**
	 * Runs <code>r</code> in the AWT thread every <code>period</code> ms until
	 * <code>stopRunnable(r)</code> is called.  Scheduling a runnable again changes its period.
	 */
	public static void scheduleTimedRunnable(final Runnable r, long period) {
		synchronized (timers) {
			// Keyed by the Runnable itself, so one Runnable has at most one timer.
			Timer timer = (Timer) timers.get(r);
			if (timer == null) {
				timer = new Timer((int) period, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							r.run();
						} catch (Throwable t) {
							ErrorManager.println(t);
						}
					}
				});
				timers.put(r, timer);
				timer.start();
			} else {
				// The new delay applies from the next firing.
				timer.setDelay((int) period);
			}
		}
	}

	public static void stopRunnable(Runnable r) {
		synchronized (timers) {
			Timer timer = (Timer) timers.remove(r);
			if (timer != null) timer.stop();
		}
	}

	/** Stops all the timed runnables (when the application quits). */
	public static void cancelTimedEvents() {
		synchronized (timers) {
			Object[] array = timers.values().toArray();
			for (int a = 0; a < array.length; a++) ((Timer) array[a]).stop();
			timers.clear();
		}
	}

	public static boolean isRunning(Runnable r) {
		synchronized (timers) {
			return timers.containsKey(r);
		}
	}
}
