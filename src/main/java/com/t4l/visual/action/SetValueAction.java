/*
 * Sets one string key to a new value on every selected visual component, as an undoable step. The
 * first doWork records each component's previous value for the key, and undoWork writes those
 * values back. Steps with an equal non-null eventKey merge, so one undo reverts the whole run.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

public class SetValueAction extends Action
{
	Object eventKey;
	String key;
	String newValue;
	String[] oldValues;

	public SetValueAction(DocumentEditor docEditor, String key, String newValue,
	Object eventKey) throws LockedException
	{
		this(docEditor,docEditor.getSelectionModel().getSelection(),
						 key, newValue, eventKey);
	}

	public SetValueAction(DocumentEditor docEditor, Object[]obj, String key,
	String newValue, Object eventKey) throws LockedException
	{
		// Objects that are not visual components are dropped, and the constructor throws if none
		// remain.
		super(docEditor,isolateVisualComponentObjects(obj));
		this.key=key;
		this.newValue=newValue;
		this.eventKey=eventKey;
		if (getChangedObjects().length==0)
		{
			throw new IllegalArgumentException
			("Illegal attempt to change key/value when there supported members "+
				"provided.");
		}
	}

	public static VisualComponent[] isolateVisualComponentObjects(Object[] array)
	{
		int ctr=0;
		for (int i=0; i<array.length; i++)
		{
			if (array[i] instanceof VisualComponent)
			{
				ctr++;
			}
		}
		VisualComponent[] result=new VisualComponent[ctr];
		ctr=0;
		for (int i=0; i<array.length; i++)
		{
			if (array[i] instanceof VisualComponent)
			{
				result[ctr++]=(VisualComponent)array[i];
			}
		}
		return result;
	}

	protected void doWork() throws Exception
	{
		Object[] obj=getChangedObjects();
		// Recorded only while oldValues is null, so redo and merged steps keep the first recorded
		// values; each value is cast to String.
		if (oldValues==null)
		{
			oldValues=new String[obj.length];
			for (int i=0; i<obj.length; i++)
			 oldValues[i]=(String)((VisualComponent)obj[i]).getValue(key);
		}
		for (int i=0; i<obj.length; i++)
		{
			((VisualComponent)obj[i]).setValue(key,newValue);
		}
	}

	protected void undoWork() throws Exception
	{
		Object[] obj=getChangedObjects();
		for (int i=0; i<obj.length; i++)
		{
			((VisualComponent)obj[i]).setValue(key,oldValues[i]);
		}
	}

	protected boolean concatenateAfter(Action earlierAction)
	{
		SetValueAction earlier=(SetValueAction)earlierAction;
		if (earlier.eventKey==null||eventKey==null) return false;
		if (!earlier.eventKey.equals(eventKey)) return false;
		// Takes over the earlier step's recorded values, which hold the state before the first
		// merged change.
		oldValues=earlier.oldValues;
		return true;
	}

}
