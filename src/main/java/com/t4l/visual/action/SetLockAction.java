/*
 * Locks or unlocks every VisualComponent in the current selection as one undoable edit, and the
 * constructor throws if the selection holds none. doWork records each component's prior lock state
 * by ID the first time it runs, then applies newState to all; undoWork restores each from that
 * table. concatenateAfter always returns false, so each lock change stays its own edit.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

import java.util.Hashtable;

public class SetLockAction extends Action {
	Hashtable originals;
	boolean newState;
	
	public SetLockAction(DocumentEditor docEditor,boolean newState) throws LockedException {
		super(docEditor,isolateVisualComponents(docEditor.getSelectionModel().getSelection()));
		this.newState = newState;
		if (getChangedObjects().length==0)
			throw new RuntimeException("No objects in the selection were VisualComponents, or the selection was empty.");
	}
	
	public boolean abortIfLocked() {
		return false;
	}
	
	/**
	 * Counts matches first so the array is sized exactly, then fills it in selection order.
	 */
	public static VisualComponent[] isolateVisualComponents(Object [] obj) {
		int ctr=0;
		for (int a=0;a<obj.length;a++) {
			if (obj[a] instanceof VisualComponent)
				ctr++;
		}
		VisualComponent [] c = new VisualComponent[ctr];
		ctr = 0;
		for (int a=0;a<obj.length;a++) {
			if (obj[a] instanceof VisualComponent)
				c[ctr++] = (VisualComponent)obj[a];
		}
		return c;
	}

	public boolean concatenateAfter(Action a) {
		return false;
	}
	
	public void doWork() {
		Object [] obj = getChangedObjects();
		VisualComponent c;
		// Recording only on the first run keeps a redo from overwriting the saved states with the
		// new one.
		if (originals==null) {
			originals = new Hashtable();
			for (int a=0;a<obj.length;a++) {
				c = (VisualComponent)obj[a];
				originals.put(new Long(c.getID()),new Boolean(c.isLocked()));
			}
		}
		
		for (int a=0;a<obj.length;a++) {
			c = (VisualComponent)obj[a];
			c.setLocked(newState);
		}
	}
	
	public void undoWork() {
		Object [] obj = getChangedObjects();
		Boolean b;
		for (int a=0;a<obj.length;a++) {
			VisualComponent c = (VisualComponent)obj[a];
			b = (Boolean)originals.get(new Long(c.getID()));
			// The saved Boolean is unboxed here, so a component missing from the table would fail.
			c.setLocked(b);
		}
	}
}
