/*
 * Replaces the border stroke of VisualMembers as one undoable action. The selection is filtered to
 * VisualMembers, and each member's PaintedStroke is saved on the first doWork. Every member then
 * gets the same new stroke, and undoWork restores the saved strokes by index. Two actions with
 * equal non-null event keys merge, so undo returns to the state before the first of them.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.paintedstroke.PaintedStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

/**
 * An action that can change the border of a VisualMember
 */

public class SetBorderAction extends Action
{
    PaintedStroke newValue;

    /**
     * Null for the constructors that take no key, which means this action never merges with
     * another.
     */
    Object eventKey;

    /**
     * Index-aligned with getChangedObjects(); filled once, then kept across redo.
     */
    PaintedStroke[] oldValues;

    public SetBorderAction(DocumentEditor docEditor, PaintedStroke newValue) throws LockedException
    {
        this(docEditor, newValue, null);
    }

    public SetBorderAction(DocumentEditor docEditor, Object[] obj, PaintedStroke newValue) throws LockedException
    {
        this(docEditor, obj, newValue, null);
    }

    public SetBorderAction(DocumentEditor docEditor, PaintedStroke newValue, Object eventKey) throws LockedException
    {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newValue, eventKey);
    }

    public SetBorderAction(DocumentEditor docEditor, Object[] obj, PaintedStroke newValue, Object eventKey)
            throws LockedException
    {
        super(docEditor, isolateMembers(obj));
        this.newValue = newValue;
        this.eventKey = eventKey;

        // Reached when no object in the array is a VisualMember, for instance with an empty
        // selection.
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to set the name"
                    + " when there were no supported objects provided.");
    }

    /**
     * Counts VisualMembers first so the result has no empty slots, then copies them in their
     * original order; null entries are skipped.
     */
    public static VisualMember[] isolateMembers(Object[] obj)
    {
        int count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualMember)
                count++;
        }
        VisualMember[] result = new VisualMember[count];

        count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualMember)
                result[count++] = (VisualMember) obj[i];
        }
        return result;
    }

    protected void doWork() throws Exception
    {
        Object[] obj = getChangedObjects();

        if (oldValues == null)
        {
            oldValues = new PaintedStroke[obj.length];

            for (int i = 0; i < obj.length; i++)
                oldValues[i] = ((VisualMember) obj[i]).getBorder();
        }

        for (int i = 0; i < obj.length; i++)
            ((VisualMember) obj[i]).setBorder(newValue);

    }

    protected void undoWork() throws Exception
    {
        Object[] obj = getChangedObjects();

        for (int i = 0; i < obj.length; i++)
            ((VisualMember) obj[i]).setBorder(oldValues[i]);
    }

    protected boolean concatenateAfter(Action earlierAction)
    {
        // The cast throws ClassCastException if the earlier action is another type. When both keys
        // are non-null and equal, the earlier strokes are adopted: stroke A, then B and C under
        // one key, undoes straight back to A.
        SetBorderAction other = (SetBorderAction) earlierAction;
        if (other.eventKey == null || eventKey == null)
            return false;

        if (!other.eventKey.equals(eventKey))
            return false;

        // go ahead and combine the older operation into this newer one.
        oldValues = other.oldValues;
        return true;
    }

}
