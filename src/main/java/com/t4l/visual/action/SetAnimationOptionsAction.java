/*
 * Picks the non-GIF animation members out of the editor's current selection and sets their
 * looping, show-controls and autoplay flags together. The first doWork saves each animation's
 * previous three flags in a table keyed by its ID, then applies the new values; undoWork reads
 * that table back by ID to restore each one.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.util.Hashtable;

/**
 * This class's job is to isolate the animations in order to set their autoplay, loop, and controls options.
 * */
public class SetAnimationOptionsAction extends Action{
    //Information from previous state.
    Hashtable originals; //stores boolean[]'s for each animation, holding looping, showcontrol, autoplay values.
    //New info.
    boolean newLoop;
    boolean newShowControls;
    boolean newAutoplay;

    public SetAnimationOptionsAction(DocumentEditor docEditor, boolean newLoop, boolean newShowControls, boolean newAutoplay) throws LockedException{
        super(docEditor, isolateVisualAnimationMembers(docEditor.getSelectionModel().getSelection()));

        this.newLoop = newLoop;
        this.newShowControls = newShowControls;
        this.newAutoplay = newAutoplay;

        // The check runs after filtering, so a selection holding only GIF animations or other
        // objects fails here.
        if(getChangedObjects().length == 0)
            throw new RuntimeException("No objects in the selection were VisualAnimationMember, or the selection was empty.");
    }

    /**
     * Counts matches first to size the array exactly, then fills it in a second pass; for example,
     * a selection of an animation, a GIF animation and a text box yields a one-element array.
     */
    public static VisualComponent[] isolateVisualAnimationMembers(Object[] obj){
        //How many animations are there in the selection?
        int ctr = 0;
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualAnimationMember && !(obj[i] instanceof VisualGIFAnimationMember)) //GIF animations are skipped
                ctr++;

        //Assign those animations to an array of components.
        VisualComponent[] components = new VisualComponent[ctr];
        ctr = 0;
        for(int i = 0; i < obj.length; i++)
            if(obj[i] instanceof VisualAnimationMember && !(obj[i] instanceof VisualGIFAnimationMember))
                components[ctr++] = (VisualComponent)obj[i];

        return components;
    }

    /**
     * Never merges with an earlier action, so each options change is its own undo step.
     */
    protected boolean concatenateAfter(Action earlierAction){
        return false;
    }

    protected void doWork() throws Exception{
        Object[] obj = getChangedObjects();

        //Remember old values
        if(originals == null){
           originals = new Hashtable();
           for(int i = 0; i < obj.length; i++){
               //Cast to VisualAnimationMember
               VisualAnimationMember animation = (VisualAnimationMember)obj[i];

               // The order loop, controls, autoplay must match the indices 0, 1 and 2 read in
               // undoWork.
               boolean[] old = { animation.isLooping(),
                                 animation.isShowingControls(),
                                 animation.isAutoplay() };
               originals.put(new Long(animation.getID()), old);
           }
        }

        for(int i = 0; i < obj.length; i++){
            VisualAnimationMember animation = (VisualAnimationMember)obj[i];
            animation.setLooping(newLoop);
            animation.setShowingControls(newShowControls);
            animation.setAutoplay(newAutoplay);
        }
    }

    protected void undoWork() throws Exception{
        Object[] obj = getChangedObjects();

        for(int i = 0; i < obj.length; i++){
            VisualAnimationMember animation = (VisualAnimationMember)obj[i];
            // Assumes doWork has already filled the table for this ID.
            boolean[] flags = (boolean[])originals.get(new Long(animation.getID()));

            animation.setLooping(flags[0]);
            animation.setShowingControls(flags[1]);
            animation.setAutoplay(flags[2]);
        }
    }
}
