/*
 * Makes an edit to arbitrary selected nodes undoable by taking snapshots. The constructor keeps
 * only the Serializable objects and flattens each one into before, keyed by node ID. The first
 * doWork flattens the edited nodes into after. Later doWork calls and undoWork read the matching
 * snapshot back and assign it to the node through Assignable. Actions of this type never merge.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;

import java.io.File;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Stores flattened copies of the changed objects before
 * and after an edit and assigns them back on undo and redo.
 */
public class ChangeObjectsAction extends Action {

    Hashtable before = new Hashtable(); // ID -> flattened object
    Hashtable after; // ID -> flattened object

    public ChangeObjectsAction(DocumentEditor d) throws LockedException {
        this(d, d.getSelectionModel().getSelection());
    }

    public ChangeObjectsAction(DocumentEditor d, Object[] t) throws LockedException {
        super(d, isolate(t));
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++) {
            VectorSelectableNode n = (VectorSelectableNode) obj[i];
            before.put(new Long(n.getID()), writeObject(n));
        }
    }

    /**
     * Uses two passes: the first counts Serializable entries to size the array, the second copies
     * them in their original order. For example, three inputs where the second is not Serializable
     * yield a two-element array of the first and third.
     */
    public static Serializable[] isolate(Object[] obj) {
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof Serializable) {
                ctr++;
            }
        }

        Serializable[] ret = new Serializable[ctr];

        ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof Serializable) {
                ret[ctr++] = (Serializable) obj[i];
            }
        }

        return ret;
    }

    protected boolean concatenateAfter(Action a) {
        return false;
    }

    protected void doWork() throws Exception {
        Object[] obj = getChangedObjects();
        // after is null only on the first run, so this run records the nodes' present state as the
        // result rather than applying anything.
        if (after == null) {
            after = new Hashtable();
            for (int i = 0; i < obj.length; i++) {
                VectorSelectableNode n = (VectorSelectableNode) obj[i];
                after.put(new Long(n.getID()), writeObject(n));
            }
        } else {
            for (int i = 0; i < obj.length; i++) {
                VectorSelectableNode n = (VectorSelectableNode) obj[i];
                // Snapshots are looked up by node ID and read back as a File, so every changed
                // node needs an entry in after.
                File f = (File) after.get(new Long(n.getID()));
                ((Assignable) n).assign(readObject(f));
            }
        }
    }

    protected void undoWork() throws Exception {
        // attempt to reinstall before
        Object[] obj = getChangedObjects();
        for (int i = 0; i < obj.length; i++) {
            VectorSelectableNode n = (VectorSelectableNode) obj[i];
            // Restores from the snapshots taken in the constructor, using the same ID keys.
            File f = (File) before.get(new Long(n.getID()));
            ((Assignable) n).assign(readObject(f));
        }
    }
}
