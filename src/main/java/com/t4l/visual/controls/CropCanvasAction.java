/*
 * An undoable action that crops a visual canvas, either to an image's bounds or to an image
 * selection's bounds shifted by its uncommitted drag offset. Each constructor fixes the crop
 * rectangle in size. doWork saves the whole canvas to originalFile with writeObject and then runs
 * a CropJob. For a selection, doWork also resets the selection's offset, remembers its parent
 * image's ID and removes the selection from that image. undoWork reads the saved canvas back,
 * keeps the current transient values and points the marquee listener at the remembered image.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.job.CropJob;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.Map;

class CropCanvasAction extends Action
{
	public static final long serialVersionUID = -82571350;
	/**
	 * Saved canvas state, written again on every doWork (so before each redo) and read back by
	 * undoWork.
	 */
	File originalFile;
	Rectangle size;
	long selectionID;
	/**
	 * Chooses the cleanup path; only TYPE_SELECTION removes the selection after cropping.
	 */
	final int type;
	
	public static final int TYPE_IMAGE      = 0;
	public static final int TYPE_SELECTION  = 1;
	
	public CropCanvasAction(DocumentEditor docEditor, VisualImage vi) throws LockedException
	{
		super(docEditor, new Object[] { vi.getCanvas() });
		type = TYPE_IMAGE;
		selectionID = vi.getID();
		setSelectionAfterAction(new Object[] { vi });
		size = MiscAWT.round(vi.getBounds(), true);
	}
	
	/**
	 * Set only by doWork on the selection path when the selection is still found; otherwise it
	 * keeps the long default 0.
	 */
	long imageID;
	public CropCanvasAction(DocumentEditor docEditor, ImageSelection is) throws LockedException
	{
		super(docEditor, new Object[] { is.getCanvas() });
		type = TYPE_SELECTION;
		size = is.getShape().getBounds();
		Point2D p = (Point2D)is.getTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET);
		// With no uncommitted offset, the rectangle's own location is used, so the translate below
		// moves it by zero.
		if (p == null)
			p = size.getLocation();
		// move the crop rectangle to the uncommitted offset, rounded to whole pixels
		size.translate((int)(p.getX() + 0.5 - size.x), (int)(0.5 + p.getY() - size.y));
		selectionID = is.getID();
		setSelectionAfterAction(new Object[] { is.getParent() });
		// After the action runs, this hook resets the warp handles through checkHandles.
		addActionHook(new Runnable() {
            public void run() {
                checkHandles();
            }
        });
	}
	
	/**
	 * A crop never merges with a later action.
	 */
	public boolean concatenateAfter(Action t) {
		return false;
	}

	public void doWork() {
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		originalFile = writeObject(vc);
		CropJob job = new CropJob(vc, size);
		job.run();
		if (type == TYPE_SELECTION)
		{
			ImageSelection is = (ImageSelection)vc.getObjectID(selectionID);
			if (is != null)
			{
				// Resets the offset to the origin before the selection is detached from its image.
				is.setTransientValue(VisualTransformControls.UNCOMMITTED_TRANSFORM_OFFSET, new Point(0,0));			
				VisualImage image = (VisualImage)is.getParent();
				imageID = image.getID();
				image.remove(is);
			}
		}
	}
	
	private void checkHandles() {
	    DocumentEditor docEditor = getDocumentEditor();
        // The controls are looked up by key, and the reset is skipped if none are registered.
        VisualTransformControls vtc = (VisualTransformControls)docEditor.get("visualTransformControls", null);
        if (vtc != null) {
            vtc.resetWarpHandles();
        }
	}

	public void undoWork() {
		VisualCanvas vc = (VisualCanvas)getChangedObjects()[0];
		// Transient values are taken before assign and set again afterwards, so the restored
		// canvas keeps the current ones.
		Map map = vc.getTransientValues();
		vc.assign(readObject(originalFile));
		vc.setTransientValues(map);
		MarqueeListener ml = (MarqueeListener)getDocumentEditor().get(MarqueeListener.class.getName(), null);
		ml.parentImage = (VisualImage)vc.getObjectID(imageID);
	}
}
