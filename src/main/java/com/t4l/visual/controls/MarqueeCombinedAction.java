/*
 * A CombinedAction subclass for grouping marquee actions. Every constructor and override passes
 * its arguments straight to the superclass, so grouping, undo and merging behave exactly as in
 * CombinedAction. The class adds only its own type and serialVersionUID.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

class MarqueeCombinedAction extends CombinedAction
{
	public static final long serialVersionUID = -238468291;
	
	public MarqueeCombinedAction(Action a1, Action a2) throws LockedException {
		super(a1, a2);
	}

	public MarqueeCombinedAction(Action[] actions) throws LockedException {
		super(actions);
	}

	public MarqueeCombinedAction(DocumentEditor docEditor, Object[] changePathBeforeAction, Action[] actions) throws LockedException {
		super(docEditor, changePathBeforeAction, actions);
	}

	public MarqueeCombinedAction(Object[] changedObjects) throws LockedException {
		super(changedObjects);
	}

	/**
	 * Whether a later action merges into this group is decided by CombinedAction's rule,
	 * unchanged.
	 */
	protected boolean concatenateAfter(Action action) {
		return super.concatenateAfter(action);
	}

	protected void doWork() throws Exception {
		super.doWork();
	}

	public void setSelectionBeforeAction(Object[] treePathBeforeAction) {
		super.setSelectionBeforeAction(treePathBeforeAction);
	}

	protected void undoWork() throws Exception {
		super.undoWork();
	}
}
