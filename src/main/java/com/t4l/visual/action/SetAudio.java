/*
 * Sets the value stored under AudioUtilities.KEY_AUDIO on a group of VisualComponents as one
 * undoable step. The constructors reduce the given objects to VisualComponents and reject an empty
 * result. doWork records each component's prior value once and then writes the new one, and
 * undoWork writes the recorded values back by position. Successive actions that share a non-null
 * event key merge, and the newer action keeps the oldest recorded values.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualComponent;

/**
 * An action that can change the sound of any VisualComponent.
 * <p>
 * 
 * @note this action will only change the sound of objects that are
 *       VisualComponents.
 */

public class SetAudio extends Action
{

    /**
     * newValue is written to every changed component, and eventKey decides merging in
     * concatenateAfter; a null key turns merging off.
     */
    Object newValue, eventKey;

    /**
     * Parallel to getChangedObjects(): entry i holds component i's audio value from before the
     * first doWork, or from before the earliest merged action.
     */
    Object[] oldValues;

    public SetAudio(DocumentEditor docEditor, Object newValue, Object eventKey) throws LockedException
    {
        this(docEditor, docEditor.getSelectionModel().getSelection(), newValue, eventKey);
    }

    public SetAudio(DocumentEditor docEditor, Object[] obj, Object newValue, Object eventKey) throws LockedException
    {
        super(docEditor, isolateVisualComponentObjects(obj));
        this.newValue = newValue;
        this.eventKey = eventKey;

        // Objects that are not VisualComponents are dropped, so a selection with none of them
        // fails here instead of producing an action with nothing to do.
        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to change the audio"
                    + " when there supported members provided.");
    }

    public SetAudio(Repaintable repaintable, Object[] obj, SelectionModel model, Object newValue, Object eventKey)
            throws LockedException
    {

        super(repaintable, isolateVisualComponentObjects(obj), model);
        this.newValue = newValue;
        this.eventKey = eventKey;

        if (getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to change the audio"
                    + " when there supported members provided.");
    }

    /**
     * The first pass counts matches so the array is sized exactly, and the second copies them in
     * their original order. Null entries fail instanceof and are skipped, and a null array throws
     * NullPointerException.
     */
    public static VisualComponent[] isolateVisualComponentObjects(Object[] obj)
    {
        int count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualComponent)
                count++;
        }
        VisualComponent[] result = new VisualComponent[count];

        count = 0;
        for (int i = 0; i < obj.length; i++)
        {
            if (obj[i] instanceof VisualComponent)
                result[count++] = (VisualComponent) obj[i];
        }
        return result;
    }

    protected void doWork() throws Exception
    {
        Object[] obj = getChangedObjects();

        // Old values are captured only on the first run, so a redo after an undo does not
        // overwrite them with the new value.
        if (oldValues == null)
        {
            oldValues = new Object[obj.length];

            for (int i = 0; i < obj.length; i++)
                oldValues[i] = ((VisualComponent) obj[i]).getValue(AudioUtilities.KEY_AUDIO);
        }

        for (int i = 0; i < obj.length; i++)
            ((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, newValue);

    }

    protected void undoWork() throws Exception
    {
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++)
            ((VisualComponent) obj[i]).setValue(AudioUtilities.KEY_AUDIO, oldValues[i]);
    }

    protected boolean concatenateAfter(Action earlierAction)
    {
        SetAudio other = (SetAudio) earlierAction;
        if (other.eventKey == null || eventKey == null)
            return false;

        if (!other.eventKey.equals(eventKey))
            return false;

        // go ahead and combine the older operation into this newer one.
        oldValues = other.oldValues;
        return true;
    }

}
