/*
 * Shows or hides every selected visual member as an undoable step that never merges with others.
 * The first doWork records each member's visibility in a table keyed by its ID, and undoWork looks
 * each member up there to restore it.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

public class SetVisibilityAction extends Action
{
	/**
	 * Maps each member's ID, as a Long, to its Boolean visibility before the first doWork.
	 */
	Hashtable originals;
	boolean newState;

	public SetVisibilityAction(DocumentEditor docEditor,
	boolean newState) throws LockedException
	{
		// The selection is read when the action is built, and objects that are not visual members
		// are dropped.
		super(docEditor,isolateVisualMembers(docEditor.getSelectionModel().getSelection()));
		this.newState=newState;
		if (getChangedObjects().length==0)
			throw new RuntimeException
			("No objects in the selection were VisualComponents, or the selection "+
			"was empty.");
	}

	public boolean abortIfLocked()
	{
		return false;
	}

	public static VisualMember[] isolateVisualMembers(Object[] obj)
	{
		int ctr=0;
		for (int i=0; i<obj.length;i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				ctr++;
			}
		}
		VisualMember[] members=new VisualMember[ctr];
		ctr=0;
		for (int i=0; i<obj.length;i++)
		{
			if (obj[i] instanceof VisualMember)
			{
				members[ctr++]=(VisualMember)obj[i];
			}
		}
		return members;
	}

	public boolean concatenateAfter(Action a)
	{
		return false;
	}

	public void doWork()
	{
		Object[] obj=getChangedObjects();
		// Filled only once, so a redo does not overwrite the first recorded states.
		if (originals==null)
		{
			originals=new Hashtable();
			for (int i=0; i<obj.length; i++)
			{
				VisualMember member=(VisualMember)obj[i];
				originals.put(new Long(member.getID()), new Boolean(member.isVisible()));
			}
		}
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			member.setVisible(newState);
		}
	}

	public void undoWork()
	{
		Object[] obj=getChangedObjects();
		for (int i=0; i<obj.length; i++)
		{
			VisualMember member=(VisualMember)obj[i];
			Boolean visible=(Boolean)originals.get(new Long(member.getID()));
			member.setVisible(visible);
		}
	}
}
