/*
 * Undoable action that sets the filter-active flag of every selected VisualMember to one state.
 * The constructor narrows the selection to VisualMembers. doWork records each member's prior flag
 * by ID on its first run and then applies the new state. undoWork puts the recorded flags back.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

class SetFilterActiveAction extends Action {

	Object eventKey;
	boolean newState;
	Hashtable oldStates;

	/**
	 * Two passes: the first counts matches to size the array exactly, the second copies them in
	 * selection order; with no matches the result is empty.
	 */
	private static VisualMember[] filter(Object[] obj) {
		int ctr = 0;
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VisualMember)
				ctr++;
		}
		VisualMember[] m = new VisualMember[ctr];
		ctr = 0;
		for(int i=0; i<obj.length; i++) {
			if(obj[i] instanceof VisualMember)
				m[ ctr++ ] = (VisualMember)obj[i];
		}
		return m;
	}

	public SetFilterActiveAction(DocumentEditor docEditor, boolean newState, Object eventKey) throws LockedException {
		super(docEditor, filter(docEditor.getSelectionModel().getSelection()));
		this.newState = newState;
		this.eventKey = eventKey;
	}

	/**
	 * Merges with an earlier action only when both have the same non-null event key. This action
	 * keeps its own target state, and the earlier action's recorded original states serve for undo.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		SetFilterActiveAction other = (SetFilterActiveAction)earlierAction;
		Object ekey = other.eventKey;
		if(ekey != null && eventKey != null && ekey.equals(eventKey)) {
			oldStates = other.oldStates;
			return true;
		}
		return false;
	}

	protected void doWork() {
		Object[] obj = getChangedObjects();
		VisualMember m;
		// Recorded only once, so a redo after undo, or an action that took over an earlier
		// action's map, keeps the states from before the first change.
		if(oldStates == null) {
			oldStates = new Hashtable();
			for(int i=0; i<obj.length; i++) {
				m = (VisualMember)obj[i];
				oldStates.put(new Long(m.getID()), new Boolean(m.isFilterActive()));
			}
		}
		for(int i=0; i<obj.length; i++) {
			m = (VisualMember)obj[i];
			m.setFilterActive(newState);
		}
	}

	protected void undoWork() {
		Object[] obj = getChangedObjects();
		VisualMember m;
		Boolean old;
		for(int i=0; i<obj.length; i++) {
			m = (VisualMember)obj[i];
			// Looked up by member ID boxed as Long, the same key type written in doWork.
			old = (Boolean)oldStates.get(new Long(m.getID()));
			m.setFilterActive(old);
		}
	}

}
