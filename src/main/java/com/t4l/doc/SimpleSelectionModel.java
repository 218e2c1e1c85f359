package com.t4l.doc;

import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Selection model that keeps selected objects in insertion order and compares them by identity.
 * Every mutation and listener change locks on the selection vector, so that vector is the single
 * monitor for this class.
 */
public class SimpleSelectionModel implements SelectionModel {

    Vector changeListeners;
    Vector preChangeListeners;
    /**
     * Order matters: when the leading selection is lost, the last element here becomes the new
     * lead.
     */
    Vector selection = new Vector();

    /**
     * Causes this component to notify ChangeListeners when the
     * selection changes.
     * @see addPreChangeListener
     */
    public void addChangeListener(ChangeListener listener) {
        synchronized (selection) {
            // Listener lists are created lazily; the fire methods return early while a list is
            // still null.
            if (changeListeners == null)
                changeListeners = new Vector();
            // Duplicate registrations are ignored, so one listener is notified once per event.
            if (!changeListeners.contains(listener))
                changeListeners.add(listener);
        }
    }

    /**
     * Causes this component to notify ChangeListeners when the selection is
     * about to change.
     * @see addChangeListener
     */
    public void addPreChangeListener(ChangeListener listener) {
        synchronized (selection) {
            if (preChangeListeners == null)
                preChangeListeners = new Vector();
            if (!preChangeListeners.contains(listener))
                preChangeListeners.add(listener);
        }
    }

    /**
     * Indicates the number of Objects that are currently selected.
     */
    public int getSelectionSize() {
        return selection.size();
    }

    /**
     * Indicates whether the selection currently contains every Object
     * of the array.  Objects are compared by identity.
     *
     * @see getSelection
     */
    public boolean contains(Object[] obj) {
        // An empty array yields true, since there is nothing to miss.
        synchronized (selection) {

            for (int i = 0; i < obj.length; i++) {
                boolean hit = false;
                for (int j = 0; j < selection.size(); j++) {
                    Object k = selection.get(j);
                    if (k == obj[i])
                        hit = true;
                }
                if (!hit)
                    return false;
            }

            return true;

        }
    }

    public void removeChangeListener(ChangeListener listener) {
        synchronized (selection) {
            if (changeListeners == null)
                return;
            changeListeners.remove(listener);
        }
    }

    public void removePreChangeListener(ChangeListener listener) {
        synchronized (selection) {
            if (preChangeListeners == null)
                return;
            preChangeListeners.remove(listener);
        }
    }

    Runnable firePreListenersRunnable = new Runnable() {
        public void run() {
            // Iterates the live vector; a listener run later on the event thread sees whatever
            // list exists at that time, not a snapshot.
            for (int i = 0; i < preChangeListeners.size(); i++) {
                try {
                    ((ChangeListener) preChangeListeners.get(i)).stateChanged(
                        new ChangeEvent(SimpleSelectionModel.this));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };

    Runnable fireListenersRunnable = new Runnable() {
        public void run() {
            for (int i = 0; i < changeListeners.size(); i++) {
                try {
                    ((ChangeListener) changeListeners.get(i)).stateChanged(
                        new ChangeEvent(SimpleSelectionModel.this));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };

    /**
     * When true, notification runs immediately on the event thread or is queued there from other
     * threads; queued runs happen after the lock is released.
     */
    protected boolean invokeInEventThread = true;

    /**
     * This is to notify listeners that there was data in the selection model
     *  that's changed
     */
    protected void fireChangeListeners() {
        synchronized (selection) {
            if (changeListeners == null)
                return;
            // Synchronous calls happen while holding the selection lock, so listeners can call
            // back into this model on the same thread.
            if (invokeInEventThread) {
                if (SwingUtilities.isEventDispatchThread()) {
                    fireListenersRunnable.run();
                }
                else {
                    SwingUtilities.invokeLater(fireListenersRunnable);
                }
            }
            else {
                fireListenersRunnable.run();
            }
        }
    }

    protected void firePreChangeListeners() {
        synchronized (selection) {
            if (preChangeListeners == null)
                return;
            if (invokeInEventThread) {
                if (SwingUtilities.isEventDispatchThread()) {
                    firePreListenersRunnable.run();
                }
                else {
                    SwingUtilities.invokeLater(firePreListenersRunnable);
                }
            }
            else {
                firePreListenersRunnable.run();
            }
        }
    }

    transient Object leadingSelection = null;

    /**
     * Returns the leading selection object.  The last object instructed
     * to be selected will become the leading selection object.  If the
     * selection is empty the leading selection object is null.  The object
     * must be considered to be in a selected state at all times.
     * Synchronizing on the selection object will also synchronize when
     * calls to getLeadingSelection and setLeadingSelection execute.
     */
    public Object getLeadingSelection() {
        synchronized (selection) {
            return leadingSelection;
        }
    }

    public static boolean debug = false;

    public boolean setLeadingSelection(Object obj) {
        synchronized (selection) {

            // Uses equals() via contains(), unlike the identity checks elsewhere; an object not
            // already selected replaces the whole selection.
            if (!selection.contains(obj)) {
                if (debug) {
                    System.err.println(
                        "Asked to setLeadingSelection, but the object wasn't part of the " +
                        "selection, so I deferred to setSelection().  obj=" +
                            obj);
                }
                setSelection(new Object[] { obj });
                return true;
            }
            else {
                if (debug) {
                    System.err.println("setLeadingSelection( " + obj + " )");
                }

                // Listeners fire only when the lead actually changes identity; the return value
                // reports that change.
                boolean change = leadingSelection != obj;

                if (change)
                    firePreChangeListeners();
                leadingSelection = obj;
                if (change)
                    fireChangeListeners();

                return change;
            }
        }
    }

    /*
     * There is some confusion between the selected parts and the leadingSelection.
     * I think this text might make the distinction.  The selected parts in general
     * MUST be a part of the tree that JTree represents.  Any and all leadingSelection
     * objects MUST be selected at all times.
     *
     * The leadingSelection object will be used by the TreeModel/TreeNode objects
     * to try to determine where the tree should scroll when reinstated.  In general
     * the parent of the leading selection will only be expanded.  When the user
     * removes the leading selection node, a different leading selection must be
     * chosen that is in the selected set and is at the appropriate level of depth
     * in the tree to maintain visibility.  Because of this, an appropriate
     * leadingSelection should always be clicked on to prevent the tree losing the
     * scope of expansion that it is used to seeing.
     *
     */

    public boolean setSelection(Object[] obj) {
        if (debug) {
            System.err.println("setSelection( " + toString(obj) + " )");
        }
        // A null array is treated as an empty selection, clearing everything.
        if (obj == null)
            obj = new Object[] {};
        synchronized (selection) {
            // Works on a copy so matched entries can be nulled out; whatever remains non-null
            // afterwards is what must be deselected.
            Object[] oldSelection = getSelection();
            boolean selectionChanged = false;

            int ctr = 0;

            for (int i = 0; i < oldSelection.length; i++) {
                Object old = oldSelection[i];

                boolean hit = false;
                for (int j = 0; j < obj.length; j++) {
                    if (obj[j] == old)
                        hit = true;
                }
                if (hit) {
                    ctr++;
                    // null out the old
                    oldSelection[i] = null;
                }

            }
            // Changed if some old item was not kept or the new array has items beyond the matches.
            // Example: old {a,b}, new {a,c}: ctr is 1, differs from 2, so changed. Duplicates in
            // the new array count once per old item, so {a,a} against old {a} is seen as changed.
            if (ctr != obj.length || oldSelection.length != obj.length) {
                // an object was found in the new selection that was not selected,
                // or an old selection was not found in the new selection
                selectionChanged = true;
            }

            if (selectionChanged) {

                // deselect the objects that are no longer selected
                for (int i = 0; i < oldSelection.length; i++) {
                    // Deselection happens before the pre-change listeners run, so they already see
                    // Selectable objects flagged unselected.
                    if (oldSelection[i] instanceof Selectable)
                        ((Selectable) oldSelection[i]).setSelected(false);
                }

                firePreChangeListeners();

                selection.clear();
                boolean foundLead = false;
                for (int i = 0; i < obj.length; i++) {
                    // The current lead survives if it is still in the new selection; otherwise the
                    // last new element becomes the lead, or null when the new selection is empty.
                    if (obj[i] == leadingSelection)
                        foundLead = true;

                    selection.add(obj[i]);
                    if (obj[i] instanceof Selectable)
                        ((Selectable) obj[i]).setSelected(true);
                }

                if (!foundLead) {
                    // selected something else
                    if (obj.length > 0) {
                        leadingSelection = obj[obj.length - 1];
                    }
                    else {
                        leadingSelection = null;
                    }
                }

                fireChangeListeners();

            }

            return selectionChanged;
        }
    }

    public Object[] getSelection() {
        synchronized (selection) {
            return selection.toArray();
        }
    }

    /**
     * Scratch buffer reused between calls; only touched under the selection lock.
     */
    private java.util.Vector tempV = new Vector();

    /**
     * Adds the objects to the selection if they were not present
     */
    public void addObjects(Object[] obj) {
        if (debug) {
            System.err.println("addObjects( " + toString(obj) + " )");
        }
        synchronized (selection) {
            Object newLeading = null;
            tempV.clear();
            // Duplicates within obj are both added, since only the existing selection is checked,
            // not tempV.
            for (int i = 0; i < obj.length; i++) {
                boolean hit = false;
                for (int j = 0; j < selection.size(); j++) {
                    if (selection.get(j) == obj[i])
                        hit = true;
                }
                if (!hit) {
                    // then it was not selected, and we'll select it.
                    tempV.add(obj[i]);
                }
            }
            if (tempV.size() > 0)
                firePreChangeListeners();

            selection.addAll(tempV);
            for (int i = 0; i < tempV.size(); i++) {
                Object o = tempV.get(i);
                if (o instanceof Selectable)
                    ((Selectable) o).setSelected(true);
                newLeading = o;
            }
            // The last newly added object becomes the lead; if nothing was new, the lead is
            // unchanged.
            if (newLeading != null) {
                // select the last of these new nodes
                leadingSelection = newLeading;
            }

            if (tempV.size() > 0)
                fireChangeListeners();

        }
    }

    public void removeObjects(Object[] obj) {
        if (debug) {
            System.err.println("removeObjects( " + toString(obj) + " )");
        }
        synchronized (selection) {
            boolean fireListeners = false;
            boolean removedLeading = false;

            for (int i = 0; i < obj.length; i++) {
                // Pre-change listeners fire only if at least one object is actually selected.
                if (selection.contains(obj[i])) {
                    fireListeners = true;
                    break;
                }
            }
            if (fireListeners)
                firePreChangeListeners();

            for (int i = 0; i < obj.length; i++) {
                // Removes one equals()-matching occurrence per array entry; setSelected(false) is
                // called even on objects that were not selected.
                selection.remove(obj[i]);
                if (leadingSelection != null && obj[i] == leadingSelection)
                    removedLeading = true;
                if (obj[i] instanceof Selectable)
                    ((Selectable) obj[i]).setSelected(false);
            }
            if (removedLeading) {
                // grab the last item of the selection vector and make it the
                // leadingSelection
                int size = selection.size();
                // The new lead is the most recently added remaining element, or null if the
                // selection is now empty.
                if (size > 0)
                    leadingSelection = selection.get(size - 1);
                else
                    leadingSelection = null;
            }

            if (fireListeners)
                fireChangeListeners();

        }
    }

    /**
     * Debug formatting only; prints null elements as "null".
     */
    private static String toString(Object[] obj) {
        if (obj == null)
            return "null";
        if (obj.length == 0)
            return "[ ]";
        if (obj.length == 1) {
            return "[ " + (obj[0] == null ? "null" : obj[0]) + " ]";
        }
        String s = "[ " + obj[0];
        for (int i = 1; i < obj.length; i++) {
            s += ", " + obj[i];
        }
        s += " ]";
        return s;
    }
}
