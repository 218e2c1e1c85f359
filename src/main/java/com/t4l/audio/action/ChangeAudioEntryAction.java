/*
 * An undoable edit that changes the volume, the looping flag, or the start, duration and track of
 * audio entries, chosen by the type that each constructor fixes. On its first doWork it records
 * each entry's old values in a Hashtable keyed by entry ID, then applies the new values; undoWork
 * reads that table back. Tracks are held by ID and resolved through the document root when the
 * work runs. Consecutive actions of the same type can be merged into one.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.doc.DocumentEditor;
import com.t4l.swing.JTimeline;

import java.util.Hashtable;

public class ChangeAudioEntryAction extends Action {

    public static final int TYPE_CHANGE_LOOP = 1;

    public static final int TYPE_CHANGE_ALL = 2;

    public static final int TYPE_CHANGE_VOLUME = 3;

    boolean newLooping;

    final int type;

    double startTime;

    double duration;

    float volume;

    long parentID;

    /**
     * Snapshot of pre-edit values per entry ID. Depending on type, it holds a Float volume, a
     * Boolean looping flag, or a Number[] of start time, duration and parent track ID.
     */
    Hashtable old;

    /**
     * Objects that are not AudioEntry instances are dropped, so a mixed selection changes only its
     * audio entries.
     */
    public ChangeAudioEntryAction(DocumentEditor docEditor, Object[] objects, boolean looping) throws LockedException {
        super(docEditor, isolateAudioEntries(objects));
        type = TYPE_CHANGE_LOOP;
        this.newLooping = looping;
    }

    public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, double startTime, double duration, AudioTrack track) throws LockedException,
            InvalidPlacementException {
        super(docEditor, new Object[] { entry });
        type = TYPE_CHANGE_ALL;
        this.startTime = startTime;
        this.duration = duration;
        // The target track is kept by ID, and the placement is checked up front. A rejected start
        // and duration throws before any change is made.
        this.parentID = track.getID();
        if (!JTimeline.proofInsertion(track, entry, startTime, duration)) throw new InvalidPlacementException();
    }

    public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, float volume) throws LockedException, InvalidPlacementException {
        super(docEditor, new Object[] { entry });
        type = TYPE_CHANGE_VOLUME;
        this.volume = volume;
    }

    public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry[] entries, float volume) throws LockedException, InvalidPlacementException {
        super(docEditor, entries);
        type = TYPE_CHANGE_VOLUME;
        this.volume = volume;
    }

    /**
     * Works in two passes: the first counts matches to size the array exactly, and the second
     * fills it in the original order. An input with no entries gives an empty array.
     */
    public static AudioEntry[] isolateAudioEntries(Object[] objects) {
        int ctr = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry) ctr++;
        }
        AudioEntry[] result = new AudioEntry[ctr];
        ctr = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AudioEntry) {
                result[ctr++] = (AudioEntry) objects[i];
            }
        }
        return result;
    }

    protected void doWork() throws Exception {
        setSelectionAfterAction(getSelectionBeforeAction());
        Object[] entries = getChangedObjects();
        // Only the first run records old values. A redo finds old already set, so the values from
        // before the first run are kept.
        if (old == null) {
            old = new Hashtable();
            if (type == TYPE_CHANGE_VOLUME) {
                for (int a = 0; a < entries.length; a++) {
                    AudioEntry e = (AudioEntry) entries[a];
                    old.put(new Long(e.getID()), new Float(e.getVolume()));
                }
            } else if (type == TYPE_CHANGE_LOOP) {
                for (int a = 0; a < entries.length; a++) {
                    AudioEntry e = (AudioEntry) entries[a];
                    old.put(new Long(e.getID()), new Boolean(e.isLooping()));
                }
            } else if (type == TYPE_CHANGE_ALL) {
                for (int a = 0; a < entries.length; a++) {
                    AudioEntry e = (AudioEntry) entries[a];
                    Number n[] = new Number[] { new Double(e.getStartTime()), new Double(e.getDuration()), new Long(((AudioTrack) e.getParent()).getID()) };
                    old.put(new Long(e.getID()), n);
                }
            }
        }

        if (type == TYPE_CHANGE_VOLUME) {
            for (int a = 0; a < entries.length; a++) {
                AudioEntry e = (AudioEntry) entries[a];
                e.setVolume(volume);
            }
            return;
        }
        if (type == TYPE_CHANGE_LOOP) {
            for (int a = 0; a < entries.length; a++) {
                AudioEntry e = (AudioEntry) entries[a];
                e.setLooping(newLooping);
            }
            return;
        }
        if (type == TYPE_CHANGE_ALL) {
            AudioTrack newParent = (AudioTrack) getDocumentRoot().getObjectID(parentID);
            for (int a = 0; a < entries.length; a++) {
                AudioEntry e = (AudioEntry) entries[a];
                // An entry on another track is taken off it, given the new duration and added to
                // the target at startTime. On the same track, the duration is set to 0 before the
                // start moves, and then set to the new value.
                if (e.getParent() != newParent) {
                    AudioTrack t = (AudioTrack) e.getParent();
                    t.remove(e);
                    e.setDuration(duration);
                    newParent.addAudioEntry(e, startTime);
                } else {
                    e.setDuration(0);
                    e.setStartTime(startTime);
                    e.setDuration(duration);
                }
            }
            return;
        }
    }

    public boolean isVisual() {
        return false;

    }

    protected void undoWork() throws Exception {
        setSelectionAfterAction(getSelectionBeforeAction());
        Object[] entries = getChangedObjects();
        for (int a = 0; a < entries.length; a++) {
            AudioEntry e = (AudioEntry) entries[a];
            if (type == TYPE_CHANGE_VOLUME) {
                Number n = (Number) old.get(new Long(e.getID()));
                e.setVolume(n.floatValue());
            } else if (type == TYPE_CHANGE_LOOP) {
                Boolean b = (Boolean) old.get(new Long(e.getID()));
                e.setLooping(b.booleanValue());
            } else if (type == TYPE_CHANGE_ALL) {
                Number n[] = (Number[]) old.get(new Long(e.getID()));
                // Equal IDs mean the entry started on the target track, so it is restored in
                // place; otherwise it goes back to its old track. For example, old values {2.0,
                // 3.0, 7} with parentID 9 remove the entry from track 9 and add it to track 7 at
                // 2.0 with duration 3.0.
                if (n[2].longValue() == parentID) {
                    e.setDuration(0);
                    e.setStartTime(n[0].doubleValue());
                    e.setDuration(n[1].doubleValue());
                } else {
                    AudioTrack parent = (AudioTrack) getDocumentRoot().getObjectID(n[2].longValue());
                    ((AudioTrack) e.getParent()).remove(e);
                    e.setDuration(n[1].doubleValue());
                    e.setStartTime(n[0].doubleValue());
                    parent.addAudioEntry(e, n[0].doubleValue());
                }
            }
        }
    }

    /**
     * Merging copies this action's looping flag, track ID, start and duration onto the earlier
     * action and reuses its snapshot, so one undo returns to the state before the earlier action.
     * Actions of different types are not merged. The cast needs earlierAction to be a
     * ChangeAudioEntryAction.
     */
    protected boolean concatenateAfter(Action earlierAction) {
        ChangeAudioEntryAction earlier = (ChangeAudioEntryAction) earlierAction;
        if (earlier.type != this.type) return false;
        earlier.newLooping = this.newLooping;
        earlier.parentID = this.parentID;
        earlier.startTime = this.startTime;
        earlier.duration = this.duration;
        if (earlier.old != null) this.old = earlier.old;
        return true;
    }

}//end ChangeAudioEntryAction
