/*
 * Base for editors of mode-dependent properties of a selected VisualMember; getOpacity reads a
 * member's alpha in any mode by switching to that mode for a moment.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualMember;

/** A base editor for mode-dependent properties.
    Accepts VisualMember objects. */

public abstract class ImageModeEditor extends Editor
{
	public DocumentManager docManager;

	public ImageModeEditor(SelectionModel model, DocumentManager docManager)
	{
		super(model);
		this.docManager = docManager;
	}

	public boolean shouldShow()
	{
		Object obj = getLeadingSelection();
		return acceptsObject(obj);
	}
	
	public boolean acceptsObject(Object obj)
	{
		if (obj instanceof VisualMember)
			return true;
		return false;
	}
	
	/**
	 * Sets the leading member to the given mode, reads its alpha, then restores the old mode;
	 * returns 1 when there is no selection model or the leading object is not a VisualMember.
	 */
	public float getOpacity(int mode)
	{
		SelectionModel selectionModel = getSelectionModel();
		if (selectionModel == null) return 1;
		Object obj = selectionModel.getLeadingSelection();
		if (obj instanceof VisualMember)
		{
			VisualMember m = (VisualMember)obj;
			int oldMode = m.getMode();
			m.setMode(mode);
			float returnValue = m.getAlpha();
			m.setMode(oldMode);
			return returnValue;
		}
		else
			return 1;
	}
	
	Object lock = new Object();
}
