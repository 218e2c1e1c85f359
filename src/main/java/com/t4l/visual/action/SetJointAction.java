/*
 * Records one joint change on a single VisualShape as an undoable edit. The constructor captures
 * the shape's current joint at the given point and path indexes plus a clone of the new one;
 * doWork writes the new joint and undoWork writes the captured one back.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

import java.awt.geom.NoninvertibleTransformException;

public class SetJointAction extends Action {
	int pointIndex;
	int pathIndex;
	Joint oldJoint;
	Joint newJoint;
	Object eventKey;
	
	public SetJointAction(DocumentEditor d,VisualShape s,int pointIndex,int pathIndex,Joint j,Object eventKey) throws LockedException {
		super(d,new Object [] {s});	
		this.oldJoint = s.getJoint(pointIndex,pathIndex);
		// Cloning keeps later changes to the caller's Joint from altering what doWork applies.
		this.newJoint = (Joint)j.clone();
		this.eventKey = eventKey;
		this.pointIndex = pointIndex;
		this.pathIndex = pathIndex;
	}
	
	public boolean concatenateAfter(Action a) {
		SetJointAction a2 = (SetJointAction)a;
		if (!(a2.eventKey.equals(eventKey)))
			return false;
		if (a2.pathIndex!=pathIndex)
			return false;
		if (a2.pointIndex != pointIndex)
			return false;
		// Taking the earlier action's oldJoint means undoing the merged edit restores the joint
		// from before the whole run of edits.
		oldJoint = a2.oldJoint;
		return true;
	}
	
	public void doWork() throws NoninvertibleTransformException {
		VisualShape s = (VisualShape)getChangedObjects()[0];
		try {
			s.setJoint(pointIndex,pathIndex,newJoint);
		} catch (RuntimeException re) {
			// The indexes are printed before rethrowing so a failing setJoint shows which point
			// and path were addressed.
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw re;
		}
	}
	
	public void undoWork() throws NoninvertibleTransformException {
		VisualShape s = (VisualShape)getChangedObjects()[0];
		try {
			s.setJoint(pointIndex,pathIndex,oldJoint);
		} catch (RuntimeException re) {
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw re;
		}
	}
}
