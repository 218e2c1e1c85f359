/*
 * Moves visual members by an offset that each member may first constrain, and undo moves them
 * back. In doWork, getDX/getDY pass the offset through every member in turn, and then all members
 * move by the result. Consecutive actions that share an equal non-null eventKey merge into one
 * undo step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

public class ConstrainedTranslateAction extends Action {
	double dx, dy;
	Object eventKey;
	
	public ConstrainedTranslateAction(DocumentEditor docEditor, Object[] obj, double dx, double dy, Object eventKey) throws LockedException {
		super(docEditor, obj);
		this.dx = dx;
		this.dy = dy;
		this.eventKey = eventKey;
		
		if (obj.length == 0) throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
	}
	
	public String toString() {
		return new StringBuffer("ConstrainedTranslateAction[dx=").append(dx).append(" dy=").append(dy).append(" key=").append(eventKey).append("]").toString();
	}
		
	/**
	 * The cast expects the earlier action to be of this type. Merging adds its offset to this one,
	 * e.g. dx 3 then 4 gives 7.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		ConstrainedTranslateAction t = (ConstrainedTranslateAction)earlierAction;
		if (eventKey != null && t.eventKey != null && t.eventKey.equals(eventKey)) {
			dx += t.dx;
			dy += t.dy;
			return true;
		} else {
			return false;
		}
	}
	
	public void doWork() {
		final Object[] objects = getChangedObjects();
		
		// Each member gets the offset already adjusted by the members before it, so the final
		// offset has passed through every member's constraint. The constrained value overwrites dx
		// and dy.
		for (int i=0; i<objects.length; i++) {
			Object obj = objects[i];
			if (obj instanceof VisualMember) {
				VisualMember member = (VisualMember)obj;
				dx = member.getDX(dx);
				dy = member.getDY(dy);
			}
		}
		
		for (int i = 0; i < objects.length; i++) {
			Object obj = objects[i];
			if (obj instanceof VisualMember) {
				VisualMember member = (VisualMember) obj;
				member.translate(dx, dy);
			}
		}
	}

	/**
	 * Undo reverses the constrained offset stored by doWork, not the offset first requested.
	 */
	public void undoWork() {
		final Object[] objects = getChangedObjects();

		for (int i = 0; i < objects.length; i++) {
			Object obj = objects[i];
			if (obj instanceof VisualMember) {
				VisualMember member = (VisualMember) obj;
				member.translate(-dx, -dy);
			}
		}
	}

	
}
