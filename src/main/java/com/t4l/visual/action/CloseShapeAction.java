/*
 * Opens or closes, as an undoable action, the path of each changed shape that has exactly one
 * path. The first doWork records each such shape's closed flag in prevStates at that shape's index
 * among the changed objects, then sets the flag to closedState. undoWork writes the recorded flags
 * back; actions of this type never merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualShape;

public class CloseShapeAction extends Action {

    boolean closedState;
    /**
     * Indexed like getChangedObjects. Entries for non-shapes or multi-path shapes stay false and
     * are never read.
     */
    boolean[] prevStates;

	/**
	 * Uses the editor's current selection; any non-shapes in it are ignored by doWork.
	 */
	public CloseShapeAction(DocumentEditor docEditor, boolean closedState) throws LockedException {
		this(docEditor,docEditor.getSelectionModel().getSelection(),closedState);
    }

	public CloseShapeAction(DocumentEditor docEditor, VisualShape shape,boolean closedState) throws LockedException {
        this(docEditor,new Object[]{shape},closedState);
    }

	protected CloseShapeAction(DocumentEditor docEditor, Object[] obj,boolean closedState) throws LockedException {
        super(docEditor,obj);
        this.closedState = closedState;
    }

    public boolean concatenateAfter(Action a){
        return false;
    }

    public void doWork(){
         Object[] obj = getChangedObjects();
         // Filled only once, so a redo keeps the flags from before the first run.
         if (prevStates == null){
             prevStates = new boolean[obj.length];
             for (int i = 0; i < obj.length; i++) {
                 if (obj[i] instanceof VisualShape){
                     if (((VisualShape)obj[i]).getPathCount() == 1){
                        prevStates[i] = ((VisualShape)obj[i]).isPathClosed(0);
                     }
                 }
             }
         }
         for (int i = 0; i < obj.length; i++) {
             if (obj[i] instanceof VisualShape){
                 if (((VisualShape)obj[i]).getPathCount() == 1){
                    ((VisualShape)obj[i]).setPathClosed(0,closedState);
                 }
             }
         }
    }

    public void undoWork(){
        // Undo before any doWork has no recorded flags, so it throws instead of guessing.
        if (prevStates == null){
            throw new NullPointerException("Illegal call to undo before do was called.");
        }
         Object[] obj = getChangedObjects();
         for (int i = 0; i < obj.length; i++) {
                 if (obj[i] instanceof VisualShape){
                     if (((VisualShape)obj[i]).getPathCount() == 1){
                        ((VisualShape)obj[i]).setPathClosed(0,prevStates[i]);
                     }
                 }
             }
    }

}
