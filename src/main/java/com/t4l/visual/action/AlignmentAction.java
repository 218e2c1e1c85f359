/*
 * Moves a set of visual members by offsets given per object: dx[i] and dy[i] apply to the i-th
 * changed object, and undo applies the negated offsets. Later actions with the same event key
 * merge by adding up their offsets, so a run of small moves undoes as one step.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

public class AlignmentAction extends Action
{
	double[] dx, dy;
	Object eventKey;
    public AlignmentAction(DocumentEditor docEditor,
						 Object[] obj,
						 double[] dx, double[] dy, Object eventKey)
    throws LockedException
    {
        super(docEditor, obj);
        this.dx = dx;
        this.dy = dy;
        this.eventKey = eventKey;
        // doWork reads dx and dy at every object index, so each array must be at least as long as
        // obj.
        if(obj.length == 0)
        	throw new IllegalArgumentException("Could not translate an empty set of objects.  obj.length = 0.");
    }
    public String toString()
    {
        return "TranslateAction[dx=" + dx
                         	     + " dy=" + dy
                         	     + " key=" + eventKey
                         	     + "]";
    }
	/**
	 * Tests if this action can concatenate with earlierAction.
	 */
    protected boolean concatenateAfter(Action earlierAction)
    {
        AlignmentAction other = (AlignmentAction)earlierAction;

        if((other.eventKey == null) || (eventKey == null))
        	return false;
    	if(!other.eventKey.equals(eventKey))
        	return false;
		// Offsets are added element by element, so both actions must cover the same number of
		// objects. For example, earlier dx {2} and this dx {3} merge into {5}.
		if((dx.length != other.dx.length) || (dy.length != other.dy.length))
            return false;
        for(int i = 0; i < dx.length; i++)
        	this.dx[i] += other.dx[i];
        for(int i = 0; i < dy.length; i++)
        	this.dy[i] += other.dy[i];
        return true;
    }
	public void doWork()
	{
		Object[] objects = getChangedObjects();
    	for(int index = 0; index < objects.length; index++)
    	{
    		Object object = objects[index];
    		// Objects that are not VisualMember are skipped, but they still take up their index in
    		// dx and dy.
    		if(object instanceof VisualMember)
    		{
    			VisualMember member = (VisualMember)object;
                member.translate(dx[index], dy[index]);
    		}
    	}
    }
	public void undoWork()
	{
		Object[] objects = getChangedObjects();
    	for(int index = 0; index < objects.length; index++)
    	{
    		Object object = objects[index];
    		if(object instanceof VisualMember)
    		{
    			VisualMember member = (VisualMember)object;
                // The negated totals return each member to where it was before this move and any
                // moves merged into it.
                member.translate(-dx[index], -dy[index]);
    		}
    	}
    }
}
