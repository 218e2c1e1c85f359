package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

/**
 * On:  VisualTextBoxes
 * Doing:  Sets the text alignment to the specified value
 * Undoing:  Sets the text alignment the value it had before
 */
public class SetAlignmentAction extends Action{
    int newAlignment;
    /**
     * One old value per changed box, in the same order as getChangedObjects.
     */
    int[] oldAlignment;

    public SetAlignmentAction(DocumentEditor docEditor, int newAlignment) throws LockedException{
        // The current selection is passed in; isolateTextBoxes may change its entries.
        this(docEditor, docEditor.getSelectionModel().getSelection(), newAlignment);
    }

    public SetAlignmentAction(DocumentEditor docEditor, Object[] obj, int newAlignment) throws LockedException{
        super(docEditor, isolateTextBoxes(obj));
        //Make sure there are some objects that will be changed
        if (this.getChangedObjects().length == 0)
            throw new IllegalArgumentException("Illegal attempt to change the alignment when there are no text boxes provided.");
        this.newAlignment = newAlignment;
    }

    public static VisualTextBox[] isolateTextBoxes(Object[] array){
        //Change any scroll pane that has to do with text to its child
        for (int i=0; i < array.length; i++)
            if (array[i] instanceof VisualScrollPane)
                array[i] = ((VisualScrollPane)array[i]).getChildAt(0);

        //Find out how many objects of this type are in the array
        int ctr = 0;
        for (int i=0; i < array.length; i++){
            if (array[i] instanceof VisualTextBox)
                ctr++;
        }

        VisualTextBox[] result = new VisualTextBox[ctr];
        ctr = 0;
        for (int i=0; i < array.length; i++){
            if (array[i] instanceof VisualTextBox)
                result[ctr++] = (VisualTextBox)array[i];
        }

        return result;
    }

    public boolean concatenateAfter(Action earlierAction){
        return false;
    }

    public void doWork(){
        Object[] obj = getChangedObjects();

        //Remember the old alignment
        if (oldAlignment == null){
            oldAlignment = new int[obj.length];
            for (int i=0; i < obj.length; i++)
                oldAlignment[i] = ((VisualTextBox)obj[i]).getAlignment();
        }

        for (int i=0; i < obj.length; i++)
            ((VisualTextBox)obj[i]).setAlignment(newAlignment);
    }

    public void undoWork(){
        Object[] obj = getChangedObjects();
        for (int i=0; i < obj.length; i++)
            ((VisualTextBox)obj[i]).setAlignment(oldAlignment[i]);
    }
}
