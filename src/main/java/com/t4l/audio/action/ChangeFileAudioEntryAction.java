/*
 * An undoable edit that cuts a span out of an audio entry's file, crops the file to a span, or
 * restores the entry's original file. doWork records the entry's file, start and duration before
 * each change, and undoWork puts back that file, start and duration. These actions are never
 * merged with earlier ones.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.doc.DocumentEditor;

import java.io.File;

public class ChangeFileAudioEntryAction extends Action {

    public static final int TYPE_CUT = 0;

    public static final int TYPE_CROP = 1;

    public static final int TYPE_REPLACE = 2;

    final int type;

    double startTime;

    double duration;

    double oldStartTime;

    double oldDuration;

    double oldNaturalDuration;

    File oldFile;

    float rate;

    public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e) throws LockedException {
        super(docEditor, new Object[] { e });
        // The check compares references, so it rejects only when getFile returns the same object
        // as getOriginalFile.
        if (e.getFile() == e.getOriginalFile()) throw new IllegalArgumentException("This entry is already set to its original state.");
        type = TYPE_REPLACE;
    }

    public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e, int type, double startTime, double duration) throws LockedException,
            InvalidPlacementException {
        super(docEditor, new Object[] { e });
        this.startTime = startTime;
        this.type = type;
        // The duration is clamped to the natural length before the bounds check. rate keeps the
        // entry's stretch: a 10-second entry over 5 seconds of audio gives rate 2.0.
        duration = Math.min(duration, e.getNaturalDuration());
        this.duration = duration;
        this.rate = (float) (e.getDuration() / e.getNaturalDuration());
        // Accepted when startTime is at or after the entry start and the duration is no more than
        // the entry start plus its natural length. For example, an entry with start 4 and natural
        // length 10 rejects a startTime of 3.
        if (!(startTime >= e.getStartTime() && duration <= e.getStartTime() + e.getNaturalDuration())) {
            System.err.println("startTime = " + startTime);
            System.err.println("duration = " + duration);
            System.err.println("e.getStartTime() = " + e.getStartTime());
            System.err.println("e.getStartTime()+e.getNaturalDuration() = " + (e.getStartTime() + e.getNaturalDuration()));
            throw new InvalidPlacementException("Illegal attempt to cut data from an audio file: " + "bounds out of range.");
        }
    }

    protected void doWork() throws Exception {
        AudioEntry e = (AudioEntry) getChangedObjects()[0];
        oldStartTime = e.getStartTime();
        oldDuration = e.getDuration();
        oldNaturalDuration = e.getNaturalDuration();
        oldFile = e.getFile();

        if (type == TYPE_REPLACE) {
            e.restore();
        } else {
            // TYPE_CUT removes the span; any other type that is not TYPE_REPLACE keeps only the
            // span.
            if (type == TYPE_CUT)
                e.deleteClip(startTime, duration);
            else
                e.deleteClipSurroundings(startTime, duration);

            // The stretch is reapplied to the new natural length: at rate 2.0, 3 seconds of
            // remaining audio gives a duration of 6.
            e.setDuration(rate * e.getNaturalDuration());
        }
    }

    public boolean isVisual() {
        return false;
    }

    protected void undoWork() throws Exception {
        AudioEntry e = (AudioEntry) getChangedObjects()[0];
        e.setFile(oldFile);
        e.setStartTime(oldStartTime);
        e.setDuration(oldDuration);
    }

    protected boolean concatenateAfter(Action earlierAction) {
        return false;
    }

}//end ChangeFileAudioEntryAction
