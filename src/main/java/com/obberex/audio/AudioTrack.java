/*
 * Holds a Vector of AudioEntry objects, refuses entries that would overlap in time, and notifies
 * ChangeListeners after adds, moves, edits and removals. Entries placed here take this track as
 * their parent and leave any previous track. Playback runs on a new thread that sorts a snapshot
 * of the entries by start time and plays each one blocking in turn, while stop() records a
 * timestamp that makes that thread quit. Only the entries are serialized; listeners come back
 * empty.
 */
package com.obberex.audio;

import com.t4l.error.ErrorManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** An audio track is a list of audio entries, which may be played at any given point in time.
  */
public class AudioTrack implements Serializable, Cloneable {

	private static final long serialVersionUID = -320335927967490720L;

  /**
   * Each entry writes its files as zip entries and records their keys; AudioEntry.writeObject
   * throws without those keys, so this has to run before the track is serialized.
   */
  public void writeResource(ZipOutputStream out) throws IOException {
    for (int i = 0; i<entries.size(); i++) {
      ((AudioEntry)entries.get(i)).writeResource(out);
    }
  }

  /**
   * Vector.clone is shallow: callers can reorder or drop items in the copy without touching the
   * track, but the AudioEntry objects are shared.
   */
  public Vector getEntries() {
    return (Vector)entries.clone();
  }
  
  /**
   * Converts entries in Vector order; a RuntimeException from any entry's toT4LEntry ends the
   * conversion.
   */
  public com.t4l.audio.AudioTrack toT4LTrack() {
    com.t4l.audio.AudioTrack t = new com.t4l.audio.AudioTrack();
    for (int i = 0; i<getAudioEntryCount(); i++) {
      t.add(getAudioEntry(i).toT4LEntry());
    }
    return t;
  }
  
  Vector entries;
  
  Vector listeners;
  
  public AudioTrack() { 
    entries = new Vector();
    listeners = new Vector();
    initialize();
  }

  /**
   * Replaces this track's entries with clones of t's entries, each re-parented here; t and its
   * entries are left as they were, and no change event fires.
   */
  public void assign(AudioTrack t) {
    entries.clear();
    for (int i = 0; i<t.entries.size(); i++) {
      AudioEntry e = (AudioEntry)((AudioEntry)t.entries.get(i)).clone();
      entries.add(e);
      e.setParent(this);
    }
  }
  
  /**
   * The Vectors must exist before assign, which clears entries first.
   */
  public AudioTrack(AudioTrack t) {
    entries = new Vector();
    listeners = new Vector();
    assign(t);
  }
  
  public Object clone() {
    return new AudioTrack(this);
  }
  
  /**
   * An index past the end gives null rather than an exception; a negative index still reaches
   * elementAt and throws.
   */
  public AudioEntry getAudioEntry(int num) {
    if (num>entries.size()-1) return null;
    return (AudioEntry)entries.elementAt(num);
  }
  
  public void addChangeListener(ChangeListener c) {
    listeners.add(c);
  }
  
  public void removeChangeListener(ChangeListener c) {
    listeners.remove(c);
  }
  
  protected void fireChangedEvent() {
    // Each listener gets a fresh ChangeEvent; a listener that throws is logged so the rest are
    // still notified.
    for (int i2 = 0; i2<listeners.size(); i2++) {
      try {
        ((ChangeListener)listeners.get(i2)).stateChanged(new ChangeEvent(this));
      }
      catch(Exception e) {
        ErrorManager.println(e);
      }
    }
  }
  
  public int getAudioEntryCount() { return entries.size(); }
  
  /**
   * The end of the latest-ending entry, 0 for an empty track; entries at 0 s lasting 4 s and at 3
   * s lasting 2 s give max(4, 5) = 5.
   */
  public double getDuration() {
    double max = 0;
    for (int i = 0; i<entries.size(); i++) {
      max = Math.max(max, ((AudioEntry)entries.get(i)).startTime+((AudioEntry)entries.get(i)).getDuration());
    }
    return max;
  }
  
  /**
   * Intervals are half-open, so touching ends do not clash: an entry at 2 s lasting 3 s ends at 5,
   * and a start of 5 passes the first test. Skipping t lets an entry move over its own old
   * position.
   */
  public boolean isConflict(AudioEntry t, double startTime, double duration) {
    boolean invalid = false;
    AudioEntry a = null;
    for (int i2 = 0; i2<entries.size(); i2++) {
      a = (AudioEntry)entries.get(i2);
      if (a==t) continue;
      if (a.getStartTime()+a.getDuration()<=startTime) continue;
      if (startTime+duration<=a.getStartTime()) continue;
      invalid = true;
    }
    return invalid;
  }
  
  /** Adds an audio entry to this track or moves an audio entry to the specified start time.
   *  Throws a runtime exception if the audio entry will cause the track
   *  to contain an overlapping entry.
   */
  public void addAudioEntry(AudioEntry t, double startTime) {
    if (t==null) return;
    if (isConflict(t, startTime, t.getDuration())) {
      throw new RuntimeException("Not enough space to insert the desired audio segment.");
    }
    // Removing first keeps a moved entry from appearing twice.
    if (entries.contains(t)) entries.remove(t);
    t.setStartTime(startTime);
    // t goes before the first entry that starts before t ends; with entries spanning 0–2 and 5–7,
    // an entry at 3–4 gives 4 > 0 and lands at index 0.
    for (int i2 = 0; i2<entries.size(); i2++) {
      AudioEntry t2 = (AudioEntry)entries.get(i2);
      if (t.getStartTime()+t.getDuration()>t2.getStartTime()) {
        entries.add(i2, t);
        // Ends the loop, since the Vector just grew by one.
        i2 = entries.size()+1;
      }
    }
    // Appends when no entry matched, including on an empty track.
    if (!entries.contains(t)) entries.add(t);
    // Detaching from the previous track keeps each entry in one track at a time.
    if (t.parent!=null && t.parent!=this) t.parent.removeAudioEntry(t);
    t.parent = this;
    fireChangedEvent();
  }
  
  /** Adds an audio entry to this track right at the end of the duration.
   */
  public void addAudioEntry(AudioEntry t) {
    addAudioEntry(t, getDuration());
  }
  
  public void play() {
    play(System.currentTimeMillis());
  }
  
  /**
   * Set by stop(); a play thread compares its own start time against this to know whether to go
   * on.
   */
  long stopLastCalledAt = System.currentTimeMillis();
  
  public void play(final long startTime) {
    Thread playThread = new Thread() {
      public void run() {
        final long startedAtTime = System.currentTimeMillis();
        Object[] objs = entries.toArray(new Object[entries.size()]);
        Arrays.sort(objs, audioEntryComparator);
        // stops early if stop() is called after this thread started
        for (int i = 0; i<objs.length && startedAtTime>=stopLastCalledAt; i++) {
          AudioEntry a = (AudioEntry)objs[i];
          // Each entry plays blocking, so entries sound one after another on this thread, all
          // given the same requested start time.
          a.play(true, startTime);
        }
      }
    };
    playThread.start();
  }
  
  /**
   * Static, so every track shares it; initialize() replaces it with an equivalent comparator.
   */
  static transient Comparator audioEntryComparator;
  
  public void stop() {
    stopLastCalledAt = System.currentTimeMillis();
    for (int c = 0; c<getAudioEntryCount(); c++) {
      getAudioEntry(c).stop();
    }
  }

  public boolean containsDataType(String type) {
    for (int a = 0; a<getAudioEntryCount(); a++) {
      String s = getAudioEntry(a).getDataType();
      if (s.equalsIgnoreCase(type)) return true;
    }
    return false;
  }

  /** Adds the specified audio entry if it is not already in this track, and sets its
    * start time, duration, and looping vars.
    */
  public void setAudioEntry(AudioEntry a, double startTime, double duration, boolean looping) throws Exception {
    if (entries.contains(a)) {
      if (isConflict(a, startTime, duration)) {
        throw new Exception("Illegal attempt to insert an audio entry in an audio track.");
      }
      a.setDuration(duration);
      a.setLooping(looping);
      a.setStartTime(startTime);
      fireChangedEvent();
    }
    else {
      // The first call adds with the entry's current duration; the recursive call then finds it
      // contained, checks for conflicts with the new duration, and fires a second change event.
      addAudioEntry(a, startTime);
      setAudioEntry(a, startTime, duration, looping);
    }
  }
  
  public void removeAudioEntry(AudioEntry a) {
    if (entries.remove(a)) {
      // The parent is cleared and listeners told only when the entry really was in this track.
      a.setParent(null);
      fireChangedEvent();
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Parents are set here because AudioEntry.readObject restores no parent.
    entries = (Vector)in.readObject();
    for (int i = 0; i<entries.size(); i++) {
      ((AudioEntry)entries.get(i)).setParent(this);
    }
    listeners = new Vector();
    initialize();
  }
  
  private void initialize() {
    audioEntryComparator = new Comparator() {
      public int compare(Object o1, Object o2) {
        // Start-time difference in milliseconds, rounded by adding 0.5 and truncating: 1.2 s
        // against 1.0 s gives 200.5, so 200; gaps under half a millisecond compare as equal.
        return (int)(1000*(((AudioEntry)o1).getStartTime() - ((AudioEntry)o2).getStartTime()) + .5);
      }
    };
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Listeners are not written.
    out.writeObject(entries);
  }
  
}
