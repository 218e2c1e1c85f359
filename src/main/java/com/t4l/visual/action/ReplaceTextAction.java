package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

import java.text.AttributedString;

/**
 * On:  VisualTextBoxes of the same context
 * Doing:  Sets the text of the box and leaves the specified range of the contents selected
 * Undoing:  Sets the text of the box and leaves the old range of the contents selected
 */
public class ReplaceTextAction extends Action {
    int newSelectionStart = -1, newSelectionEnd = -1, oldSelectionStart = -1, oldSelectionEnd = -1;
    AttributedString newText, oldText;

    //The key is used to determine if the action takes place in different instances
    //separated in time far enough that they shouldn't be grouped into one as far as
    //the undo/redo menu is concerned
    Object eventKey;

    public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText) throws LockedException{
        // -1, -1 is passed as the selection range and a null key means the action never merges.
        this(docEditor, object, newText, -1, -1, null);
    }

    public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, Object eventKey) throws LockedException{
        this(docEditor, object, newText, -1, -1, eventKey);
    }

    public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox object, AttributedString newText, int selectionStart, int selectionEnd, Object eventKey) throws LockedException{
        super(docEditor, new Object[]{object});

        this.newText = newText;
        this.eventKey = eventKey;
        this.newSelectionStart = selectionStart;
        this.newSelectionEnd = selectionEnd;
    }

    protected void doWork() throws Exception{
        VisualTextBox object = (VisualTextBox)getChangedObjects()[0];

        // Old text and selection are captured only on the first do, so a redo does not overwrite
        // them with the new text.
        if (oldText == null){
            oldText = object.getAttributedString();

            int[] selection = object.getSelection();
            // Old selection ends are stored low-high whatever order getSelection returned them in.
            oldSelectionStart = Math.min(selection[0], selection[1]);
            oldSelectionEnd = Math.max(selection[0], selection[1]);
        }

        // The selection is cleared first, presumably so an old range is never applied to new text
        // of a different length.
        object.setSelection(-1, -1); //Clear the selection before replacing the text

        object.setAttributedString(newText);

        object.setSelection(newSelectionStart, newSelectionEnd); //Select the requested range
    }

    protected void undoWork() throws Exception{
        VisualTextBox object = (VisualTextBox)getChangedObjects()[0];

        object.setSelection(-1, -1); //Clear the selection before replacing the text

        object.setAttributedString(oldText);

        object.setSelection(oldSelectionStart, oldSelectionEnd);
    }

    protected boolean concatenateAfter(Action earlierAction){
        // The earlier action is cast without a check; this assumes only ReplaceTextActions are
        // offered here.
        ReplaceTextAction rha = (ReplaceTextAction)earlierAction;

        //Only if both actions have an event key, and the keys are equal
        if (rha.eventKey == null || eventKey == null || !eventKey.equals(rha.eventKey))
            return false;

        //Adjust the old text to be the same as from the previous thing
        oldText = rha.oldText;
        oldSelectionStart = rha.oldSelectionStart;
        oldSelectionEnd = rha.oldSelectionEnd;

        return true;
    }
}
