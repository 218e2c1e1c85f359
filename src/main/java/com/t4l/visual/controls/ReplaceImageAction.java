/*
 * Records a VisualImage before and after an in-place edit so the edit can be undone and redone.
 * The constructor saves the image to originalFile. The first doWork does not change the image; it
 * saves its current, already-edited state to newFile and records the current selection. Later
 * doWork calls assign that saved state back, and undoWork assigns the original.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualImage;

import java.io.File;

class ReplaceImageAction extends Action
{
	public static final long serialVersionUID = -825719350;
	File originalFile;
	File newFile;
	
	public ReplaceImageAction(DocumentEditor docEditor, VisualImage vi) throws LockedException
	{
		super(docEditor, new Object[] { vi });
		originalFile = writeObject(vi);
		// The selection afterwards starts out as the selection before; the first doWork replaces
		// it.
		setSelectionAfterAction(getSelectionBeforeAction());
		// If the superclass kept no changed object, details are printed to stderr before the
		// action fails with a RuntimeException.
		if (getChangedObjects().length == 0)
		{
			System.err.println( "vi==null: " + (vi==null) );
			if (vi != null)
			{
				System.err.println( "vi.isLocked(): " + vi.isLocked() );
				TreePosition.println(vi.getRoot(), System.err);
			}
			throw new RuntimeException("Missing image.");
		}
	}
	
	public boolean concatenateAfter(Action t) {
		return false;
	}

	public void doWork() {
		VisualImage vi = (VisualImage)getChangedObjects()[0];
		// A null newFile marks the first run; any non-null value means this is a redo.
		if (newFile == null)
		{
			newFile = writeObject(vi);
			setSelectionAfterAction(getDocumentEditor().getSelectionModel().getSelection());
		}
		else
			vi.assign(readObject(newFile));
	}

	public void undoWork() {
		VisualImage vi = (VisualImage)getChangedObjects()[0];
		VisualImage originalImage = (VisualImage)readObject(originalFile);
		vi.assign(originalImage);
	}
}
