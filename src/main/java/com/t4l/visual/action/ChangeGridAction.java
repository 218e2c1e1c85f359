/*
 * Changes the grid settings of one or more canvases as an undoable action: colour, size,
 * visibility, print permanence or snap to grid, chosen by the type code. On the first doWork, each
 * branch records every canvas's current setting in originals, keyed by canvas ID, and then applies
 * the new value. A redo finds originals already filled and only reapplies the new value. undoWork
 * walks the recorded IDs and writes the old values back. concatenateAfter lets a run of colour or
 * size changes that share an event key share one set of originals.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

public class ChangeGridAction extends Action {

    /**
     * Type codes stored in type. The boolean constructors accept STATE, PRINTSTATE and AUTOALIGN,
     * while the colour and size constructors fix COLOR and SIZE themselves.
     */
    public static final int TYPE_CHANGE_STATE = 0;
    public static final int TYPE_CHANGE_COLOR = 1;
    public static final int TYPE_CHANGE_SIZE = 2;
    public static final int TYPE_CHANGE_PRINTSTATE = 3;
    public static final int TYPE_CHANGE_AUTOALIGN = 4;

    int type;
    /**
     * Groups successive changes from one event. Only the colour and size constructors set it, so
     * boolean-type actions never concatenate.
     */
    Object eventKey;
    /**
     * Maps canvas ID (Long) to the value before the first doWork. Depending on type, the value is
     * a Color, a MeasuredDimension2D, a Boolean snap flag, or an Integer packing visible as bit 1
     * and permanent as bit 2. It stays null until the first doWork runs or it is taken from an
     * earlier action.
     */
    Hashtable originals;

    Color newColor;
    /**
     * Target value for the STATE, PRINTSTATE and AUTOALIGN types: visibility, permanence or snap,
     * respectively.
     */
    boolean newBoolean;
    MeasuredDimension2D newGridSize;
    DocumentEditor docEditor;

    /**
     * Wraps the single canvas in a one-element array and defers to the array constructor.
     */
    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas c, int type, boolean newState) throws LockedException {
        this(docEditor, new VisualCanvas[]{c}, type, newState);
    }

    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] c, int type, boolean newState) throws LockedException {
        super(docEditor, c);

        // Only the three boolean types pass; for example, TYPE_CHANGE_COLOR (1) given here throws
        // IllegalArgumentException.
        if (type != TYPE_CHANGE_PRINTSTATE && type != TYPE_CHANGE_STATE && type != TYPE_CHANGE_AUTOALIGN) {
            throw new IllegalArgumentException("The type should be either TYPE_CHANGE_PRINTSTATE or TYPE_CHANGE_STATE");
        }

        this.type = type;
        this.docEditor = docEditor;
        newBoolean = newState;
    }

    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas c, Color newColor, Object eventKey) throws LockedException {
        this(docEditor, new VisualCanvas[]{c}, newColor, eventKey);
    }

    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] c, Color newColor, Object eventKey) throws LockedException {
        super(docEditor, c);
        this.type = TYPE_CHANGE_COLOR;
        this.docEditor = docEditor;
        this.eventKey = eventKey;
        this.newColor = newColor;
    }

    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas c, MeasuredDimension2D newGridSize, Object eventKey) throws LockedException {
        this(docEditor, new VisualCanvas[]{c}, newGridSize, eventKey);
    }

    public ChangeGridAction(DocumentEditor docEditor, VisualCanvas[] c, MeasuredDimension2D newGridSize, Object eventKey) throws LockedException {
        super(docEditor, c);
        this.type = TYPE_CHANGE_SIZE;
        this.docEditor = docEditor;
        this.eventKey = eventKey;
        // Keeps its own clone of the requested size rather than the caller's reference.
        this.newGridSize = (MeasuredDimension2D) newGridSize.clone();
    }

    /**
     * Merges only when both event keys are non-null and equal and the types match. The earlier
     * action is cast without a check, so it must be a ChangeGridAction. On success this action
     * adopts the earlier originals, so undo returns to the state before the earlier change, not
     * the intermediate one.
     */
    public boolean concatenateAfter(Action earlierAction) {
        ChangeGridAction previous = (ChangeGridAction) earlierAction;
        if (previous.eventKey == null || eventKey == null) {
            return false;
        }
        if (type != previous.type) {
            return false;
        }
        if (!previous.eventKey.equals(eventKey)) {
            return false;
        }
        originals = previous.originals;
        return true;
    }

    public void doWork() {
        Object[] changedObjects = getChangedObjects();
        if (type == TYPE_CHANGE_COLOR) {
            if (originals == null) {
                // we are carrying out the action for the first time
                originals = new Hashtable();
                for (int i = 0; i < changedObjects.length; i++) {
                    VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                    Color currentColor = currentCanvas.getGridColor();
                    // Canvases whose grid colour is null get no entry, so undo does not touch
                    // them.
                    if (currentColor != null) {
                        originals.put(new Long(currentCanvas.getID()), currentColor);
                    }
                }
            }
            for (int i = 0; i < changedObjects.length; i++) {
                VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                currentCanvas.setGridColor(newColor);
            }
            return;
        } else if (type == TYPE_CHANGE_SIZE) {
            if (originals == null) {
                originals = new Hashtable();
                for (int i = 0; i < changedObjects.length; i++) {
                    VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                    MeasuredDimension2D currentSize = currentCanvas.getGridSize();
                    // As with colour, canvases with a null grid size are not recorded and are
                    // skipped by undo.
                    if (currentSize != null) {
                        originals.put(new Long(currentCanvas.getID()), currentSize);
                    }
                }
            }
            for (int i = 0; i < changedObjects.length; i++) {
                VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                currentCanvas.setGridSize(newGridSize);
                // The guides also get the new size together with the canvas resolution, so they
                // match the grid the canvas now has.
                currentCanvas.getGuides().setGrid(newGridSize, currentCanvas.getResolution());
            }
            return;
        } else if (type == TYPE_CHANGE_STATE) {
            if (originals == null) {
                originals = new Hashtable();
                for (int i = 0; i < changedObjects.length; i++) {
                    VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                    boolean visible = currentCanvas.isGridVisible();
                    boolean permanent = currentCanvas.isGridPermanent();
                    // Packs both flags: visible adds 1 and permanent adds 2. For example, visible
                    // and permanent gives 3, and permanent only gives 2.
                    int state = 0;
                    if (visible) {
                        state = 1;
                    }
                    if (permanent) {
                        state = state + 2;
                    }
                    originals.put(new Long(currentCanvas.getID()), new Integer(state));
                }
            }
            for (int i = 0; i < changedObjects.length; i++) {
                VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                // Only visibility changes here, but both flags were recorded, so undo also
                // restores permanence.
                currentCanvas.setGridVisible(newBoolean);
            }
            return;
        } else if (type == TYPE_CHANGE_AUTOALIGN) {
            if (originals == null) {
                originals = new Hashtable();
                for (int i = 0; i < changedObjects.length; i++) {
                    VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                    // Records the previous snap setting, which undo feeds back into setGridSnapOn.
                    if (currentCanvas.getGuides().isGridSnapOn()) {
                        originals.put(new Long(currentCanvas.getID()), Boolean.TRUE);
                    } else {
                        originals.put(new Long(currentCanvas.getID()), Boolean.FALSE);
                    }
                }
            }
            for (int i = 0; i < changedObjects.length; i++) {
                VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                // Guides are refreshed from the canvas's current grid size and resolution before
                // snapping is switched.
                currentCanvas.getGuides().setGrid(currentCanvas.getGridSize(), currentCanvas.getResolution());
                currentCanvas.getGuides().setGridSnapOn(newBoolean);
            }
        } else if (type == TYPE_CHANGE_PRINTSTATE) {
            if (originals == null) {
                originals = new Hashtable();
                for (int i = 0; i < changedObjects.length; i++) {
                    VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                    boolean visible = currentCanvas.isGridVisible();
                    boolean permanent = currentCanvas.isGridPermanent();
                    // Same packing as the STATE branch, so both types share one restore path in
                    // undoWork.
                    int state = 0;
                    if (visible) {
                        state = 1;
                    }
                    if (permanent) {
                        state = state + 2;
                    }
                    originals.put(new Long(currentCanvas.getID()), new Integer(state));
                }
            }
            for (int i = 0; i < changedObjects.length; i++) {
                VisualCanvas currentCanvas = (VisualCanvas) changedObjects[i];
                // Forces the grid visible and sets permanence to newBoolean; the recorded state
                // lets undo put visibility back as well.
                currentCanvas.setGridVisible(true);
                currentCanvas.setGridPermanent(newBoolean);
            }
        }
    }

    public void undoWork() {
        Object[] changedObjects = getChangedObjects();
        // Keys come from originals, so only canvases recorded at the first doWork (or adopted from
        // an earlier action) are restored.
        Enumeration enumeration = originals.keys();
        if (type == TYPE_CHANGE_COLOR) {
            while (enumeration.hasMoreElements()) {
                Long l = (Long) enumeration.nextElement();
                // Each ID is resolved through the first changed canvas's getObjectID. If that
                // returns null and only one canvas was changed, that canvas is used instead.
                VisualCanvas currentCanvas = (VisualCanvas) ((VisualCanvas) changedObjects[0]).getObjectID(l.longValue());
                if (currentCanvas == null) {
                    if (changedObjects.length == 1) {
                        currentCanvas = (VisualCanvas) changedObjects[0];
                    }
                }
                currentCanvas.setGridColor((Color) originals.get(l));
            }
            return;
        }
        if (type == TYPE_CHANGE_AUTOALIGN) {
            while (enumeration.hasMoreElements()) {
                Long l = (Long) enumeration.nextElement();
                VisualCanvas currentCanvas = (VisualCanvas) ((VisualCanvas) changedObjects[0]).getObjectID(l.longValue());
                if (currentCanvas == null) {
                    if (changedObjects.length == 1) {
                        currentCanvas = (VisualCanvas) changedObjects[0];
                    }
                }
                // The stored Boolean is the snap setting from before the first doWork.
                boolean state = ((Boolean) originals.get(l)).booleanValue();
                currentCanvas.getGuides().setGrid(currentCanvas.getGridSize(), currentCanvas.getResolution());
                currentCanvas.getGuides().setGridSnapOn(state);
            }
            return;
        } else if (type == TYPE_CHANGE_SIZE) {
            while (enumeration.hasMoreElements()) {
                Long l = (Long) enumeration.nextElement();
                VisualCanvas currentCanvas = (VisualCanvas) ((VisualCanvas) changedObjects[0]).getObjectID(l.longValue());
                if (currentCanvas == null) {
                    if (changedObjects.length == 1) {
                        currentCanvas = (VisualCanvas) changedObjects[0];
                    }
                }
                MeasuredDimension2D size = (MeasuredDimension2D) originals.get(l);
                currentCanvas.setGridSize(size);
                currentCanvas.getGuides().setGrid(size, currentCanvas.getResolution());
            }
            return;
        } else if (type == TYPE_CHANGE_STATE || type == TYPE_CHANGE_PRINTSTATE) {
            while (enumeration.hasMoreElements()) {
                Long l = (Long) enumeration.nextElement();
                VisualCanvas currentCanvas = (VisualCanvas) ((VisualCanvas) changedObjects[0]).getObjectID(l.longValue());
                if (currentCanvas == null) {
                    if (changedObjects.length == 1) {
                        currentCanvas = (VisualCanvas) changedObjects[0];
                    }
                }
                // Unpacks the bits. For state 2, 2&1 is 0, so the grid is hidden; 2&2 is 2, so it
                // stays permanent.
                int state = ((Integer) originals.get(l)).intValue();
                currentCanvas.setGridVisible(((state & 1) > 0)); // just on/off not automatically snap to grid
                currentCanvas.setGridPermanent(((state & 2) > 0)); // just on/off
            }
            return;
        }
    }
}
