package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 *   Reads the frames of a movie file, one at a time, and fills a list with them.
 * 
 */
public abstract class FrameImporter {
  File file;

  public FrameImporter(File file) {
    this.file = file;
  }

  /** The file the frames are read from. */
  public File getFile() {
    return file;
  }

  public abstract Dimension getDimensions();

  /** The number of time units per second that getFrameLength is measured in. */
  public abstract int getTimeScale();

  public abstract int getEstimatedFrameCount();

  public abstract BufferedImage getFrame(int frameNumber) throws Exception;

  /** Draws a frame into the given image; returns false if there is no such frame. */
  public abstract boolean getFrame(int frameNumber, BufferedImage dest) throws Exception;

  /** How long a frame shows, in units of the time scale. */
  public abstract int getFrameLength(int frameNumber);

  public abstract AudioTrack[] getAudioTracks();

  /**
   * By default frames are taken as opaque.
   */
  public boolean supportsTransparency() {
    return false;
  }

  public void dispose() {
  }

  /**
   *   Reads frames from a file and puts them in a list.
   * 
   * @param dest       The list to put the frames in.  These frames should
   *                   be added in numerical order (or at least they will be
   *                   processed that way).
   * @param file       The file to read.
   */
  public void importFrames(List dest, String file) throws Exception {
    FrameImporter importer = this;
    // Another file gets its own importer from MovieUtilities; the same file reuses this one.
    if (!new File(file).equals(this.file)) importer = MovieUtilities.getFrameImporter(new File(file));
    if (importer == null) throw new IOException("No frames could be read from " + file);
    // Frames are added in order 0, 1, 2...; if getFrame throws, the frames read so far stay in
    // dest.
    for (int a = 0; a < importer.getEstimatedFrameCount(); a++) dest.add(importer.getFrame(a));
  }
}
