/*
 * Adds a point to a visual shape and drags it to a destination, as one undoable action. The first
 * run saves the whole shape to a file. Redo restores that copy, and undo restores it after
 * removing the point. Later actions with the same event key merge into this one through
 * concatenateAfter. The earliest start location, target indices and saved copy are kept. Only the
 * destination point changes.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.Vectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.File;

public class AddPointAction extends Action
{
	/**
	 * Only actions with equal, non-null keys and the same bestFit flag can merge in
	 * concatenateAfter.
	 */
	Object eventKey;
	Point2D point;    // The destination point (in VisualShape's coordinate system)
	Point2D origPoint;// The original point, along with thePath and thePoint, are used to identify the point.
	int thePath = -1; // The path under the focus of the changed point.
	int thePoint = -1;// The point index under focus of the changed point.
	/**
	 * Copy of the shape saved before the first edit; undo and redo both restore the shape from it.
	 */
	File originalShape;
	boolean bestFit; // Should a new point be added or the best fit for the point be found and edited?
    public AddPointAction(DocumentEditor docEditor,
						  VisualShape shape,
						  Point2D thePoint,
						  boolean bestFit,
						  Object eventKey)
    throws LockedException
    {
    	super(docEditor, new Object[] { shape });
    	this.bestFit = bestFit;
    	// Both fields start at the same location. After a merge, origPoint keeps the earliest
    	// start and point holds the latest destination.
    	this. point = thePoint;
    	this.origPoint = thePoint;
    	this.eventKey = eventKey;
    }

	public VisualShape getVisualShape()
	{
		return (VisualShape)this.getChangedObjects()[0];
	}
	public boolean concatenateAfter(Action action)
	{
		AddPointAction other = (AddPointAction)action;
		if((other.eventKey == null) || (eventKey == null))
			return false;
		if(!other.eventKey.equals(eventKey))
			return false;
		if(bestFit != other.bestFit)
			return false;
		// An action that already targets a point merges only with one that targets the same path
		// and index. The unset pair (-1, -1) accepts any earlier action.
		if((thePath != -1) || (thePoint != -1))
			if((thePath != other.thePath) || (thePoint != other.thePoint))
				return false; // Point not under same control.

		// Taking over the earlier target, start and saved copy lets one undo restore the shape
		// from before the whole sequence.
		thePath = other.thePath;
		thePoint = other.thePoint;
		origPoint = other.origPoint;
		originalShape = other.originalShape;
		return true;
	}
	public int getPath() { return thePath; }
	public int getPoint() { return thePoint; }
	boolean undone = false;
    public void doWork()
    {
    	try
    	{
    	    Object[] changed = getChangedObjects();
    	    VisualShape shape = (VisualShape)changed[0];
			forceConcatenation();
			if(originalShape == null)
			{
		 		// First run: save the shape before any point is added.
		 		originalShape = writeObject(shape);
		 	}
		 	else if(undone)
		 	{
		 		// Redo after undo: restore the saved shape and clear the indices so the point is
		 		// inserted again.
		 		undone = false;
		 		shape.assign(readObject(originalShape));
	 			thePath = -1;
	 			thePoint = -1;
		 	}
			if(thePath == -1)
			{
				if(bestFit)
				{
					// Example: hit info {1, 3} inserts at index 4 of path 1, and thePoint becomes
					// 4, the new point.
					int[] hitInfo = shape.getHitInfo(origPoint);
					thePath = hitInfo[0];
					thePoint = hitInfo[1];
		    	    shape.addPoint(thePath, thePoint + 1, (float)origPoint.getX(), (float)origPoint.getY(), true);
					thePoint ++;
				}
				else
				{
				    thePath = 0;
				    thePoint = shape.addPoint(0, (float)origPoint.getX(), (float)origPoint.getY());
				}
			}
    	    // The inserted point is then moved to the destination, which may differ from origPoint
    	    // after a merge.
    	    shape.setPoint(thePoint, thePath, point);
		}
    	catch(NoninvertibleTransformException e)
    	{
    	    throw new RuntimeException(e.getMessage());
    	}
    }
    public void undoWork()
    throws Exception
    {
        VisualShape s = (VisualShape)getChangedObjects()[0];
        if(s == null)
        	return;
        Vectorizer vectorizer = s.getVectorizer();
        // The count check keeps the delete inside the path. An unfinished shape drops its
        // vectorizer's point instead. The saved copy is restored in every case.
        if(s.isFinished() && (thePoint < s.getPointCount(thePath)))
		    s.deletePoint(thePoint, thePath);
        else if(!s.isFinished() && (vectorizer != null))
        	vectorizer.removePoint();
		s.assign(readObject(originalShape));
        // Tells the next doWork to restore the copy and add the point again.
        undone = true;
    }
}
