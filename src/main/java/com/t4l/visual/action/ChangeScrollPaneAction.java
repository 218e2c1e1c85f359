/*
 * Shows or hides, as an undoable action, the vertical or horizontal scroll bar of each scroll pane
 * in a set of objects. The constructor filters the objects down to VisualScrollPane instances and
 * refuses an empty result. The first doWork records each pane's current visibility for the chosen
 * bar by ID, and every doWork applies newState. undoWork restores each pane's recorded value, and
 * these actions never merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualScrollPane;

import java.util.Hashtable;

public class ChangeScrollPaneAction extends Action {

    public static final int TYPE_TOGGLE_VERTICAL_SCROLLBAR = 0;
    public static final int TYPE_TOGGLE_HORIZONTAL_SCROLLBAR = 1;

    final int type;
    boolean newState;
    Hashtable originals;

    /**
     * Uses two passes: count the scroll panes to size the array, then copy them. Other objects are
     * dropped, and the order is kept.
     */
    public static VisualScrollPane[] isolateVisualScrollPanes(Object[] obj) {
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualScrollPane) {
                ctr++;
            }
        }
        VisualScrollPane[] objects = new VisualScrollPane[ctr];
        ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualScrollPane) {
                objects[ctr++] = (VisualScrollPane) obj[i];
            }
        }
        return objects;
    }

    public ChangeScrollPaneAction(DocumentEditor docEditor, Object[] objects, int type, boolean newState) throws LockedException {
        super(docEditor, isolateVisualScrollPanes(objects));
        this.type = type;
        this.newState = newState;
        // Checked after filtering, so a selection without any scroll pane fails here rather than
        // producing an empty action.
        if (getChangedObjects().length == 0) {
            throw new IllegalArgumentException("There were no scrollpanes in the current selection to modify.");
        }
    }

    protected void doWork() throws Exception {
        Object[] changedObjects = getChangedObjects();
        // Recorded only once, so a redo keeps the original values and undo still returns to the
        // state before the action.
        if (originals == null) {
            originals = new Hashtable(); // key the currentState by ID
            for (int i = 0; i < changedObjects.length; i++) {
                VisualScrollPane currentPane = (VisualScrollPane) changedObjects[i];
                // For a type other than the two constants, nothing is recorded here and no pane
                // changes below.
                if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
                    originals.put(new Long(currentPane.getID()), new Boolean(currentPane.isVerticalScrollBarVisible()));
                } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
                    originals.put(new Long(currentPane.getID()), new Boolean(currentPane.isHorizontalScrollBarVisible()));
                }
            }
        }

        for (int i = 0; i < changedObjects.length; i++) {
            VisualScrollPane currentPane = (VisualScrollPane) changedObjects[i];
            if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
                currentPane.setVerticalScrollBarVisible(newState);
            } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
                currentPane.setHorizontalScrollBarVisible(newState);
            }
        }
    }

    protected void undoWork() throws Exception {
        Object[] changedObjects = getChangedObjects();
        for (int i = 0; i < changedObjects.length; i++) {
            VisualScrollPane currentPane = (VisualScrollPane) changedObjects[i];
            // Looks up each pane by ID, matching the keys written in doWork, so doWork must have
            // run first.
            Boolean visible = (Boolean) originals.get(new Long(currentPane.getID()));
            if (type == TYPE_TOGGLE_VERTICAL_SCROLLBAR) {
                currentPane.setVerticalScrollBarVisible(visible);
            } else if (type == TYPE_TOGGLE_HORIZONTAL_SCROLLBAR) {
                currentPane.setHorizontalScrollBarVisible(visible);
            }
        }
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }
}
