/*
 * Deletes one point from a path of a shape, or the whole path when the point index is -1, and
 * restores the shape from a saved copy on undo. The copy is written only on the first doWork, so a
 * redo keeps the state from before the first deletion. undoWork assigns that copy back onto the
 * same shape object.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

import java.io.File;

public class RemovePointAction extends Action {

	Object eventKey;
	int selectedPoint;
	int selectedPath;
	File oldCopy;

	/**
	 * Uses -1 as the point index, which makes doWork delete the whole path.
	 */
	public RemovePointAction(DocumentEditor docEditor, VisualShape s, int selectedPath, Object eventKey) throws LockedException {
		this(docEditor, s, selectedPath, -1, eventKey);
	}
	
	public RemovePointAction(DocumentEditor docEditor, VisualShape s, int selectedPath, int selectedPoint, Object eventKey) throws LockedException {
		super(docEditor, new Object[] { s });
		this.selectedPath = selectedPath;
		this.selectedPoint = selectedPoint;
		this.eventKey = eventKey;
	}
	
	public boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	public void doWork() {
		Object[] obj = getChangedObjects();
		VisualShape s = (VisualShape)obj[0];
		// Keeping the first copy means repeated redo and undo cycles always restore the untouched
		// shape.
		if (oldCopy == null) 
		oldCopy = writeObject(s);
		if (selectedPoint == -1) {
			s.deletePath(selectedPath);
		} else {
			s.deletePoint(selectedPoint, selectedPath);
		}
	}

	public void undoWork() {
		Object[] obj = getChangedObjects();
		VisualShape s = (VisualShape)obj[0];
		s.assign(readObject(oldCopy));
	}

}
