package com.t4l.html.action;

import java.util.Arrays;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.HTMLUtils;
import com.t4l.visual.VisualMember;

/**
 * The SetAltTagAction action handles changing the alt-tag
 * of supported objects involved in a selection.
 */
public class SetAltTagAction extends Action {
	/**
	 * Get the objects selected in the view.
	 */
	public SetAltTagAction(
		DocumentEditor docEditor,
		String newValue,
		Object eventKey
	) throws LockedException {
		this(docEditor,
			 docEditor.getSelectionModel().getSelection(),
			 newValue,
			 eventKey);
	}
	/**
	 * Actions sharing the same non-null eventKey are combined
	 * into one action.
	 * 
	 *  The objects may include unsupported ones;
	 *  only VisualMember objects will be affected.
	 */
	public SetAltTagAction(
		DocumentEditor docEditor,
		Object[] obj,
		String newValue,
		Object eventKey)
		throws LockedException {
			
		// Only VisualMember objects are kept, so the indexes in oldValues follow the filtered
		// array, not the caller's array.
		super(docEditor, isolateVisualMemberObjects(obj));
		
		this.newValue = newValue;
		this.eventKey = eventKey;

		// This is thrown when no VisualMember was supplied, including an empty selection.
		if(getChangedObjects().length == 0)
			throw new IllegalArgumentException("Illegal attempt to change the alt tag when there supported members provided.");

	}

	/**
	 * Turns a set of objects into a VisualMember array,
	 * discarding any objects that are not VisualMembers.
	 */
	public static VisualMember[] isolateVisualMemberObjects(Object[] array)
	{
		int ctr = 0;
		for(int i=0; i<array.length; i++) {
			if(array[i] instanceof VisualMember)
				ctr++;
		}			
			
		VisualMember[] members =
			new VisualMember[ctr];
		
		ctr = 0;
		// Copy the VisualMembers into the result array
		for(int i=0; i<array.length; i++) {
			if(array[i] instanceof VisualMember)
				members[ctr++] = (VisualMember)array[i];
		}	
		
		return members;
	}

	protected void doWork() throws Exception {
		Object[] obj = getChangedObjects();
		// Cache original values...
		if (oldValues == null) {
			oldValues = new String[obj.length];
			for(int i=0; i<obj.length; i++)
				oldValues[i] = (String)((VisualMember)obj[i]).getValue(HTMLUtils.KEY_ALTTAG);
		}
		for(int i=0; i<obj.length; i++)
			((VisualMember)obj[i]).setValue(HTMLUtils.KEY_ALTTAG, newValue);
	}

	protected void undoWork() throws Exception {
		Object[] obj = getChangedObjects();
		for(int i=0; i<obj.length; i++)
			((VisualMember)obj[i]).setValue(HTMLUtils.KEY_ALTTAG, oldValues[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetAltTagAction previous = (SetAltTagAction) earlierAction;

		if(previous.eventKey == null || eventKey == null)
			return false;

		// Both keys must be non-null and equal for the actions to merge.
		if (!previous.eventKey.equals(eventKey))
			return false;

		// Both actions must apply to the same objects, in the same order.
		if (!Arrays.equals(previous.getChangedObjects(), getChangedObjects()))
			return false;

		// Keep previous action's oldValues, which are indexed
		// by the same objects that this action changes.
		oldValues = previous.oldValues;
		return true;
	}

	Object eventKey;
	String newValue;
	String[] oldValues;
}
