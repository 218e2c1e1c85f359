package com.obberex.audio;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/** An interface for implementing an AudioToolkit.
 */
public interface AudioToolkit {
  
  /** 
   * @return true if stopped before the audio completed playing.  This can only
   *                   be true if the audio was played as non-blocking.
   */
  public boolean play(AudioEntry a, boolean blocking, final long startTimeMillis, final double duration)  throws Exception;

  public double getNaturalDuration(AudioEntry a) throws Exception;
  
  public boolean stop(AudioEntry a) throws Exception;

  public boolean deleteClip(AudioEntry a, double start, double stop) throws Exception;

  /**
   * 
   * @return true if stopped before the audio completed playing.
   */
  public boolean playClip(AudioEntry a, long currentTimeMillis, double startTime, double endTime, double rate, 
    float playbackRate, ChangeListener doneListener) throws Exception;

  public String[] getReadableFileTypes();
  
  public boolean copyClip(AudioEntry a, double start, double stop);

  public boolean cutClip(AudioEntry a, double start, double stop);

  public boolean pasteClip(AudioEntry a, double insertionStart);

  /** Returns an instance of an AudioEntry for the given file. It is possible that an
   *  AudioEntry can implement a subclass (such as in the event of a track audio entry
   *  vs. a normal audio entry). If a given audiofile could not be opened an exception
   *  is thrown.
   */
  public AudioEntry createAudioEntry(File file, String format) throws Exception;
  
  /**
   * AudioTrack.containsDataType compares this result ignoring case and calls a method on it, so it
   * should not be null.
   */
  public String getDataType(AudioEntry a);

  public void setVolume(float f);
  
  public void shutdown();
  
  /**
   * Declares UnsupportedOperationException for toolkits that cannot record, and
   * UnsupportedEncodingException, which AudioEntry's constructors throw for unreadable audio.
   */
  public AudioEntry record(JFrame window) throws UnsupportedOperationException, UnsupportedEncodingException;

}
