package com.t4l.swing.timeline;

/**
 * A timeline track whose entries the user may move and resize.
 */
public interface MutableTimelineTrack extends TimelineTrack {
    /**
     * Moves and resizes an entry.
     * @return false if the entry could not be changed.
     */
    boolean setTime(int entryIndex, double newStartTime, double newDuration);
}
