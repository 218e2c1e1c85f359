package com.obberex.audio;

import com.obberex.ArchiveReader;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipOutputStream;

import javax.swing.event.ChangeListener;

/** An audio entry is a simple wrapper for a sound file that keeps track
 *  of where the file starts, where it ends, and how long it should be.
 */
public class AudioEntry implements Serializable {

	private static final long serialVersionUID = -320335922227490719L;

	/**
	 * Written first by writeObject; readObject uses it to choose the layout: below .011 the file
	 * data is inline, otherwise zip keys are stored.
	 */
	final public static float versionNumber =.02f;
  
  protected AudioTrack parent;
  protected double startTime;
  protected File file;
  protected File originalFile;
  protected String name;
  /**
   * A negative value means the natural duration is not known yet; getNaturalDuration() computes
   * and caches it.
   */
  double cachedNaturalDuration = -1;
  double duration;
  protected boolean looping = true;
  protected String dataType;

  public void setParent(AudioTrack parent) {
    this.parent = parent;
  }
  
  public com.t4l.audio.AudioEntry toT4LEntry() {
    try {
      com.t4l.audio.AudioEntry ee = new com.t4l.audio.AudioEntry(getOriginalFile());
      ee.setFile(getFile());
      ee.setLooping(isLooping());
      ee.setDuration(getDuration());
      ee.setName(getName());
      ee.setStartTime(getStartTime());
      return ee;
    }
    catch(Exception e) {
      // Any conversion failure becomes a RuntimeException naming the file, after the entry is
      // printed to standard error.
      System.err.println(this);
      throw new RuntimeException("This audio entry could be no converted: " + getFile().getName());
    }
  }
  
  public String getDataType() { 
    // Computed once and cached; the copy constructor does not copy it, so a copy computes it
    // again.
    if (dataType==null) dataType = AudioUtilities.getDataType(this);
    return dataType; 
  }
  
  /** Constructs a copy of the given audio entry.
   */
  public AudioEntry(AudioEntry c) {
    // The copy shares the File objects and the parent, but not the transient zip keys, so
    // writeResource must run on the copy before it is serialized.
    this.parent = c.parent;
    this.startTime = c.startTime;
    this.file = c.file;
    this.originalFile = c.originalFile;
    this.name = c.name;
    this.cachedNaturalDuration = c.cachedNaturalDuration;
    this.duration = c.duration;
    this.looping = c.looping;
  }
  
  public int hashCode() {
    if (getFile()==null) throw new NullPointerException("There was no file associated with the audio entry \"" + this + "\"");
    // Combines the file's hash with the identity hash, so two entries on the same file normally
    // hash differently; the product may overflow and wrap.
    return (getFile().hashCode() * super.hashCode());
  }
  
  /** Constructs a new audio entry given the starting time in sec, the file that will provide
   *  the audio, and a name.
   */
  public AudioEntry(double startTime, File f, String name) throws UnsupportedEncodingException {
    this(startTime, f, name, -1);
  }
  
  /** Constructs a new audio entry given the starting time in sec, the file that will provide
   *  the audio, a name, and the natural duration of the file (negative if unknown).
   */
  public AudioEntry(double startTime, 
                    File f, String name, double duration) throws UnsupportedEncodingException {
    this.startTime = startTime;
    this.cachedNaturalDuration = duration;
    file = f;
    if (name==null) {
      String suffix = "." + MiscIO.getSuffix(f);
      name = f.getName();
      // Cuts at the last occurrence of the suffix, e.g. "song.wav" becomes "song".
      if (name.indexOf(suffix)!=-1) name = name.substring(0, name.lastIndexOf(suffix));
    }
    this.name = name;
    duration = getNaturalDuration();
    // A negative natural duration means the file could not be read, and construction fails before
    // originalFile is set.
    if (duration<0) {
      throw new UnsupportedEncodingException("The file \"" + f.getName() + "\" could not be read as an audio file.");
    }
    setDuration(duration);
    originalFile = f;
  }
  
  public Object clone() {
    return new AudioEntry(this);
  }
  
  /** Returns true if this entry should loop or if it should be clipped at the
   *  end of its natural duration.
   */
  public boolean isLooping() { return looping; }
  
  /** Sets whether this AudioEntry should loop or should be clipped at the end of its natural duration.
   */
  public void setLooping(boolean looping) { this.looping = looping; }
  
  /** Returns the parent AudioTrack of this object. */
  public AudioTrack getParent() { return parent; }
  /** Returns the starting time of this AudioEntry in relation to the start of a track.
   */
  public double getStartTime() { return startTime; }
  /** Sets the starting time of this AudioEntry in relation to the start of a track.
   */
  public void setStartTime(double d) { startTime = d; }
  
  /** Writes the entry's settings and the zip keys of its files;
   *  writeResource(ZipOutputStream) must be called first.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeFloat(versionNumber);
    out.writeObject(name);
    out.writeDouble(startTime);
    out.writeDouble(cachedNaturalDuration);
    out.writeDouble(duration);
    out.writeBoolean(looping);
    // The zip keys are transient and set only by writeResource, so that call must come first.
    if (zipKey1==null) throw new RuntimeException("writeObject() called before writeResource()");
    out.writeObject(zipKey1);
    // When both fields refer to the same file only a flag is stored; otherwise the second key
    // follows the flag.
    if (file.equals(originalFile)) {
      out.writeBoolean(true);
    }
    else {
      if (zipKey2==null) throw new RuntimeException("writeObject() called before writeResource()");
      out.writeBoolean(false);
      out.writeObject(zipKey2);
    }
  }
  
  /** References to the files written as extra zip entries, used
   *  in writeObject(ObjectOutputStream).
   */
  transient String zipKey1;
  transient String zipKey2;
  
  public void writeResource(ZipOutputStream out) throws IOException {
    String suffix = MiscIO.getSuffix(originalFile);
    // A file with no suffix is stored with ".mov".
    if (suffix==null || suffix.length()==0) suffix = "mov";
    zipKey1 = ArchiveReader.addResource(getName(), "." + suffix, out);
    // The file data goes into the zip entry just added under zipKey1.
    MiscIO.writeFileToOutputStream(originalFile, out);
    if (file.equals(originalFile)) {
      zipKey2 = null;
    }
    else {
      suffix = MiscIO.getSuffix(file);
      if (suffix==null || suffix.length()==0) suffix = "mov";
      zipKey2 = ArchiveReader.addResource(getName(), "." + suffix, out);
      MiscIO.writeFileToOutputStream(file, out);
    }
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    float versionNumber = in.readFloat();
    name = (String)in.readObject();
    startTime = in.readDouble();
    cachedNaturalDuration = in.readDouble();
    duration = in.readDouble();
    looping = in.readBoolean();
    if (versionNumber<.011) {
      // older versions stored the file data inline in the stream
      long fileLength = in.readLong();
      String fileExtension = (String)in.readObject();
      file = MiscIO.readFileFromInputStream(null, in, fileLength, fileExtension);

      long originalFileLength = in.readLong();
      // A length of zero means the original file is the same as the playback file.
      if (originalFileLength==0)
        originalFile = file;
      else {
        fileExtension = (String)in.readObject();
        originalFile = MiscIO.readFileFromInputStream(null, in, originalFileLength, fileExtension);
      }
    }
    else {
      String s = (String)in.readObject();
      originalFile = ArchiveReader.getFile(s);
      boolean originalAndFileAreTheSame = in.readBoolean();
      file = originalFile;
      if (originalAndFileAreTheSame==false) {
        s = (String)in.readObject();
        file = ArchiveReader.getFile(s);
      }
    }
  }
  
  /** Returns the name of this audio entry.
   */
  public String toString() { return name; }
  
  public void restore() throws Exception { 
    setFile(originalFile);
  }
  
  public File getOriginalFile() {
    return originalFile;
  }
  
  public void setFile(File f) throws Exception {
    File old = file;
    try {
      file = f;
      // Clears the cache so the duration is computed for the new file; on failure the old file is
      // put back and the cache stays cleared.
      cachedNaturalDuration = -1;
      getNaturalDuration();
    }
    catch(Exception e) {
      file = old;
      throw e;
    }
  }
  
  /** Returns the natural length of time in seconds for the audio file
   *  used to build this object.
   */
  public double getNaturalDuration() {
    if (cachedNaturalDuration<0) {
      cachedNaturalDuration = AudioUtilities.getNaturalDuration(this);
    }
    return cachedNaturalDuration;
  }
  
  /** Returns the file that is built to play back as part of this AudioEntry*/
  public File getFile() {
    return file;
  }
  
  /** Returns the name of this audio track.
   */
  public String getName() { return name; }
  
  /** Deletes every part of this audio clip that is not in the range
   *  start-stop. Returns true if the method was successful and the modified file
   *  was written to this AudioEntry's file.
   */
  public boolean deleteClipSurroundings(double start, double stop) {
    boolean value = true;
    value = deleteClip(0, start);
    // deleteClip takes a start and a length: a 10 s clip kept from 2 to 5 runs deleteClip(0, 2)
    // then deleteClip(5, 10), the second reaching past the end. Both calls run, and the result is
    // true only if both succeed.
    value = deleteClip(stop, this.cachedNaturalDuration) && value;
    return value;
  }
  
  public void stopPlaying() {
    AudioUtilities.stop(this);
  }
  
  /** Removes from this audio track the clip between start, and start+duration
   *  -converting it into silence-. Returns true if the method was successful and the
   *  modified file was written to this AudioEntry's file.
   */
  public boolean deleteClip(double start, double duration) {
    return AudioUtilities.deleteClip(this, start, duration);
  }
  
  public float getRate() {
    // A non-looping entry is stretched to fit its duration: 10 s of audio in a 5 s duration gives
    // rate 2.0, and a zero duration gives an infinite rate.
    if (isLooping()) return 1f;
    else return (float)(getNaturalDuration()/getDuration());
  }
  
  /** Plays the interval from startPlayback to endPlayback at the given rate,
   *  notifying doneListener when finished.
   */
  public void playClip(double startTime, double startPlayback, double endPlayback, float playbackRate,
                       ChangeListener doneListener) {
    AudioUtilities.playClip(this, startTime, startPlayback, endPlayback, playbackRate, doneListener);
  }
  
  /** Copies the interval from start to stop. Returns true if
   *  this was successful, false otherwise.
   */
  public boolean copyClip(double start, double stop) {
    return AudioUtilities.copyClip(this, start, stop);
  }

  /** Pastes the copied audio at insertionStart. Returns true if this was successful.
   */
  public boolean pasteClip(double insertionStart) {
    return AudioUtilities.pasteClip(this, insertionStart);
  }

  /** Copies the interval from start to stop, like copyClip(double, double),
   *  then removes it with deleteClip(double, double).
   *  Returns true if this was successful, false otherwise.
   */
  public boolean cutClip(double start, double stop) {
    // The delete runs only if the copy succeeded, and it takes the length stop - start.
    return AudioUtilities.copyClip(this, start, stop) && deleteClip(start, stop - start);
  }

  /** Plays this entry for its duration.  This method may not be
   *     implemented consistently on different platforms.
   *
   * @param blocking       whether to wait for the audio to finish before returning
   * @param startTimeMillis   when playback was requested.
   */
  public void play(boolean blocking, long startTimeMillis) {
    // Plays for the entry's duration, not its natural duration.
    AudioUtilities.play(this, blocking, startTimeMillis, duration);
  }
  
  public void stop() {
    AudioUtilities.stop(this);
  }
  
  public void setDuration(double duration) {
    this.duration = duration;
  }
  
  public double getDuration() {
    return duration;
  }
  
}
