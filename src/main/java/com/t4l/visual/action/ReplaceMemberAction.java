package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.io.File;

/**
 * Undoable action that swaps one or more sibling members for a single new member, placed where the
 * replaced members were.
 */
public class ReplaceMemberAction extends Action{
    File file; //The file holding the newly created objects

    ChildData[] originals;

    /**
     * Replaces all visual members found in the provided array with the new member
     */
    public ReplaceMemberAction(DocumentEditor docEditor, Object[] members, VisualMember member) throws LockedException{
        this(docEditor, isolateVisualMembers(members), member);
    }

    /**
     * Replaces the oldmember with the new member
     */
    public ReplaceMemberAction(DocumentEditor docEditor, VisualMember oldmember, VisualMember member) throws LockedException{
        this(docEditor, new VisualMember[]{oldmember}, member);
    }

    /**
     * Replaces all members
     */
    public ReplaceMemberAction(DocumentEditor docEditor, VisualMember[] members, VisualMember member) throws LockedException{
        super(docEditor, members);
        if (members.length == 0)
            throw new IllegalArgumentException("Illegal attempt to flattern zero members.");

        //Write the VisualMember out to a file
        this.file = writeObject(member); //A file in which the contents of the object have been serialized
    }

    public static VisualMember[] isolateVisualMembers(Object[] array){
        //Find out how many objects of this type are in the array
        int ctr = 0;
        for (int i=0; i < array.length; i++){
            if (array[i] instanceof VisualMember)
                ctr++;
        }

        VisualMember[] result = new VisualMember[ctr];
        ctr = 0;
        for (int i=0; i < array.length; i++){
            if (array[i] instanceof VisualMember)
                result[ctr++] = (VisualMember)array[i];
        }

        return result;
    }

    public boolean concatenateAfter(Action earlierAction){
        return false;
    }

    long newGuyID = -1; //Keeps track of the ID of the newly added item, so that it isn't ever set differently

    protected void doWork() throws Exception{
        //Get the member
        VisualMember member = (VisualMember)readObject(file);

        Object[] obj = getChangedObjects();

        originals = new ChildData[obj.length];

        for (int i=0; i < obj.length; i++){
            if (obj[i] == null)
                throw new NullPointerException("There was no object");
            if (((VisualMember)obj[i]).getParent() == null)
                throw new NullPointerException("There was no parent");

            originals[i] = new ChildData((VisualMember)obj[i]);
        }


        // All members are assumed to share the first one's parent; the insertion index is computed
        // in that parent only.
        VisualComponent parent = (VisualComponent)((VisualMember)obj[0]).getParent();

        // Sorting puts the last element at the highest index, which the insertion index below
        // relies on.
        obj = parent.sortChildren(obj); //Order them neatly in the order they appear in the list

        //The index they should be inserted at
        int highestIndex = parent.getIndex((VisualMember)obj[obj.length-1]) - (obj.length - 1);

        // Removes back to front; newGuyID takes the last member's ID on the first do only and
        // keeps it for redo.
        for (int i = originals.length - 1; i >= 0; i--){
            //Remove the item now.  We don't want to leave it inbetween this object and
            //And the object it'll eventually be inserted in.  Otherwise, this new guy
            //could get in the way.
            if (newGuyID == -1)
                newGuyID = ((VectorSelectableNode)obj[i]).getID();

            originals[i].remove();
        }

        //Insert the member where the replaced members were
        if (parent instanceof VisualCanvas){
            ((VisualCanvas)parent).insert(member, highestIndex, false);
        }else{
            parent.insert(member, highestIndex);
        }


        //Keep the new member's ID consistent between doing and redoing
        if (newGuyID != -1)
            member.requestID(newGuyID);
        // On the first do newGuyID is already set above, so the new member asks for the removed
        // member's ID; that ID is stored for redo.
        newGuyID = member.getID();

        setSelectionAfterAction(new Object[]{member});
    }

    protected void undoWork() throws Exception{
        // The selection after the action holds only the new member, set at the end of doWork.
        Object[] theGroup = getSelectionAfterAction();

        ((VectorSelectableNode)((VectorSelectableNode)theGroup[0]).getParent()).remove((VisualMember)theGroup[0]);

        Object[] newSelection = new Object[originals.length];
        for (int i=0; i < originals.length; i++){
            Object reinserted = originals[i].reinsert();
            newSelection[i] = reinserted;
        }

        setSelectionBeforeAction(newSelection);

        // undoWork leaves originals null; the next doWork rebuilds it before any use.
        originals = null; //free up memory
    }


    /**
     * Remembers a removed child by parent and child ID rather than by reference, so it can be
     * found again after other actions recreate objects.
     */
    class ChildData{
        long parentID, childID;
        File childFile;
        int index;

        public ChildData(SelectableTreeNode child){
            //Retrieve the parent, in order to remember where it goes
            this.parentID = ((VectorSelectableNode)child.getParent()).getID();
            //Record the id of the child
            this.childID = ((VectorSelectableNode)child).getID();
        }

        public void remove(){
            VectorSelectableNode child = getDocumentRoot().getObjectID(childID);
            VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
            // A missing parent ID falls back to the document root.
            if (parent == null)
                parent = getDocumentRoot();

            int childIndex = parent.getIndex(child);
            // The index is kept only if the child was found; otherwise an earlier index stays.
            if (childIndex != -1)
                this.index = childIndex;

            child.removeFromParent(); //Make sure it is out of the list

            //Write the newly adjusted child to the file
            if (childFile == null)
                childFile = writeObject(child);
        }

        public SelectableTreeNode reinsert(){
            VectorSelectableNode parent = getDocumentRoot().getObjectID(parentID);
            if (parent == null)
                parent = getDocumentRoot();

            //Read the child from the all-important file
            VectorSelectableNode child = (VectorSelectableNode)readObject(childFile);

            if (parent instanceof VisualCanvas){
                ((VisualCanvas)parent).insert(child, index, false);
            }else
                parent.insert(child, index);

            //Guarantee the IDs are the same too
            child.requestID(childID);
            this.childID = child.getID();

            return child;
        }
    }
}
