package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * A transparent action that does nothing and modifies nothing.
 */
class NullAction extends Action {

   /**
    * Creates a new NullAction for the given objects.
    */
    public NullAction(DocumentEditor docEditor, Object[] obj) throws LockedException {
        super(docEditor, obj);
        // Being transparent, this action does nothing when run or undone.
        this.setTransparent(true);
    }

    /**
     * concatenation is not supported for this type of Action.
     */
    protected boolean concatenateAfter(Action action) {
        return false;
    }

    protected void doWork() throws Exception {
        ;
    }

    protected void undoWork() throws Exception {
    }
}
