/*
 * Sets the alpha of every selected object that has transparency, as an undoable step that can
 * merge with later steps sharing its event key. The first doWork records each object's old alpha,
 * and undoWork writes those values back. Visual members are switched to this action's mode only
 * while their alpha is written and are then returned to the mode they had.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

public class SetTransparencyAction extends Action
{
	float newTransparency;
	float[] oldTransparencies;
	/**
	 * Mode set on visual members during the alpha write, 0 when not given; steps merge only when
	 * their modes are equal.
	 */
	int mode;
	Object eventKey;

	public SetTransparencyAction(DocumentEditor docEditor, float newTransparency,
	Object eventKey)
					throws LockedException
	{
		this(docEditor,docEditor.getSelectionModel().getSelection(),
						 newTransparency, eventKey);
	}

	public SetTransparencyAction(DocumentEditor docEditor, Object[]obj,
	float newTransparency, Object eventKey) throws LockedException
	{
		this(docEditor,obj,newTransparency,0,eventKey);
	}

	public SetTransparencyAction(DocumentEditor docEditor, Object[]obj,
	float newTransparency, int mode, Object eventKey) throws LockedException
	{
		super(docEditor,isolateTransparentObjects(obj));
		this.newTransparency=newTransparency;
		this.mode=mode;
		this.eventKey=eventKey;
		if (getChangedObjects().length==0)
			throw new IllegalArgumentException
			("Illegal attempt to change the transparency when there are no visual "+
			 "members provided.");
	}

	public static HasTransparency[] isolateTransparentObjects(Object[] array)
	{
		int ctr=0;
		for (int i=0; i<array.length; i++)
		{
			if (array[i] instanceof HasTransparency)
			{
				ctr++;
			}
		}
		HasTransparency[] result=new HasTransparency[ctr];
		ctr=0;
		for (int i=0; i<array.length; i++)
		{
			if (array[i] instanceof HasTransparency)
			{
				result[ctr++]=(HasTransparency)array[i];
			}
		}
		return result;
	}

	public boolean concatenateAfter(Action earlierAction)
	{
		SetTransparencyAction earlier=(SetTransparencyAction)earlierAction;
		if (earlier.eventKey==null||eventKey==null) return false;
		if (!earlier.eventKey.equals(eventKey)) return false;
		if (mode!=earlier.mode) return false;
		// The merged step inherits the earliest recorded alphas, so undo returns to the value
		// before the whole run of steps.
		oldTransparencies=earlier.oldTransparencies;
		return true;
	}

	public void doWork()
	{
		Object[] obj=getChangedObjects();
		// Old values are recorded only once, so a redo or a merged step keeps the values from
		// before the first change.
		boolean defineOldValue=(oldTransparencies==null);
		if (defineOldValue)
		{
			oldTransparencies=new float[obj.length];
		}
		int currMode=-1;
		for (int i=0; i<obj.length; i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				// The member's own mode is saved here and put back after setAlpha, so the member
				// ends with the mode it had.
				currMode=((VisualMember)obj[i]).getMode();
				((VisualMember)obj[i]).setMode(mode);
			}
			if (defineOldValue)
				oldTransparencies[i]=((HasTransparency)obj[i]).getAlpha();

			((HasTransparency)obj[i]).setAlpha(newTransparency);

			if (obj[i] instanceof VisualMember)
			{
				((VisualMember)obj[i]).setMode(currMode);
			}
		}
	}

	public void undoWork()
	{
		Object[] obj=getChangedObjects();
		int currMode=-1;
		for (int i=0; i<obj.length; i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				currMode=((VisualMember)obj[i]).getMode();
				((VisualMember)obj[i]).setMode(mode);
			}
			((HasTransparency)obj[i]).setAlpha(oldTransparencies[i]);
			if (obj[i] instanceof VisualMember)
			{
				((VisualMember)obj[i]).setMode(currMode);
			}
		}
	}

}
