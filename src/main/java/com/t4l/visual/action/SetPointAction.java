/*
 * Moves one point of a single VisualShape as an undoable edit. The constructor copies the current
 * point into a new Point2D.Double and clones the target point; doWork writes the new point and
 * undoWork the old. Edits with equal non-null event keys on the same point and path merge, so undo
 * returns the point to where the first edit found it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The visual action for a single point change in a shape.
 */
public class SetPointAction extends Action {
	int pointIndex;
	int pathIndex;
	Point2D oldPoint;
	Point2D newPoint;
	Object eventKey;
	
	public SetPointAction(DocumentEditor d,VisualShape s,int pointIndex,int pathIndex,Point2D p,Object eventKey) throws LockedException {
		super(d,new Object [] {s});	
		this.oldPoint = s.getPoint(pointIndex,pathIndex,new Point2D.Double());
		// Cloning keeps later changes to the caller's point from moving what doWork applies.
		this.newPoint = (Point2D)p.clone();
		this.eventKey = eventKey;
		this.pointIndex = pointIndex;
		this.pathIndex = pathIndex;
	}
	
	public boolean concatenateAfter(Action a) {
		SetPointAction a2 = (SetPointAction)a;
		// A null key on either side never merges.
		if (eventKey==null||a2.eventKey==null)
			return false;
		if (!(a2.eventKey.equals(eventKey)))
			return false;
		if (a2.pathIndex!=pathIndex)
			return false;
		if (a2.pointIndex != pointIndex)
			return false;
		
		// Keeping the earlier start point lets one undo reverse a whole drag.
		oldPoint = a2.oldPoint;
		return true;
	}
	
	/**
	 * Moves the point to newPoint.
	 */
	public void doWork() throws NoninvertibleTransformException {
		VisualShape s = (VisualShape)getChangedObjects()[0];
		try {
			s.setPoint(pointIndex,pathIndex,newPoint);
		} catch (RuntimeException re) {
			// The indexes are printed before rethrowing so a failing setPoint shows which point
			// and path were addressed.
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw re;
		}
	}
	
	/**
	 * Moves the point back to its original position, oldPoint.
	 */
	public void undoWork() throws NoninvertibleTransformException {
		VisualShape s = (VisualShape)getChangedObjects()[0];
		try {
			s.setPoint(pointIndex,pathIndex,oldPoint);
		} catch (RuntimeException re) {
			System.err.println("pointIndex="+pointIndex+" pathIndex="+pathIndex);
			throw re;
		}
	}
}
