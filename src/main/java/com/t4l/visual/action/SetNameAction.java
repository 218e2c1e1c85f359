/*
 * Renames every Nameable among the given objects, or among the current selection, to one string as
 * an undoable edit. The constructors chain down to the four-argument one, which filters the
 * objects and throws if none are Nameable. doWork saves the old names once, lined up by index with
 * getChangedObjects, then sets the new name on each; undoWork restores by index. Edits with the
 * same non-null eventKey merge, keeping the names from before the first one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.util.Nameable;

public class SetNameAction extends Action {
	Object eventKey;
	String newValue;
	String [] oldValues;
	
	public SetNameAction(DocumentEditor docEditor,String newValue) throws LockedException {
		// A null eventKey means this edit never merges with another.
		this(docEditor,newValue,null);
	}
	public SetNameAction(DocumentEditor docEditor,Object [] obj,String newValue) throws LockedException {
		this(docEditor,obj,newValue,null);
	}
	
	public boolean isVisual() {
		return false;
	}
	
	public SetNameAction(DocumentEditor docEditor,String newValue,Object eventKey) throws LockedException {
		this(docEditor,docEditor.getSelectionModel().getSelection(),newValue,eventKey);
	}
	
	public SetNameAction(DocumentEditor docEditor,Object [] obj,String newValue,Object eventKey) throws LockedException {
		super(docEditor,isolateNameables(obj));
		this.newValue = newValue;
		this.eventKey = eventKey;
		if (getChangedObjects().length==0)
			throw new IllegalArgumentException("Illegal attempt to set the name when there were no supported objects provided.");
	}
	
	/**
	 * Counts matches first so the array is sized exactly, then fills it keeping input order.
	 */
	public static Nameable[] isolateNameables(Object [] array) {		
		int ctr=0;
		for (int a=0;a<array.length;a++)
			if (array[a] instanceof Nameable)
				ctr++;
		Nameable[] f = new Nameable[ctr];
		ctr = 0;
		for (int a=0;a<array.length;a++)
			if (array[a] instanceof Nameable)
				f[ctr++] = (Nameable)array[a];
		return f;
	}
	
	protected void doWork() throws Exception {
		Object [] obj = getChangedObjects();
		// Old names are taken only on the first run, so a redo keeps the names from before the
		// change.
		if (oldValues==null) {
			oldValues = new String[obj.length];
			for (int a=0;a<obj.length;a++)
				oldValues[a] = ((Nameable)obj[a]).getName();
		}

		for (int a=0;a<obj.length;a++)
			((Nameable)obj[a]).setName(newValue);
	}
	
	protected void undoWork() throws Exception {
		Object [] obj = getChangedObjects();		
		// oldValues[a] belongs to obj[a] because both follow the same getChangedObjects order.
		for (int a=0;a<obj.length;a++)
			((Nameable)obj[a]).setName(oldValues[a]);
	}
	
	protected boolean concatenateAfter(Action earlierAction) {
		SetNameAction a2 = (SetNameAction)earlierAction;
		if (a2.eventKey==null||eventKey==null)
			return false;
			
		if (a2.eventKey.equals(eventKey)) {
			// Taking the earlier names means undoing the merged edit returns to the names before
			// the whole run.
			oldValues = a2.oldValues;
			return true;
		}
		return false;
	}	
}
