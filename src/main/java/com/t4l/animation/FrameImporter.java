package com.t4l.animation;

import java.util.List;

/**
 *   An interface for filling a list with Frame instances.
 * 
 */
public interface FrameImporter {
  /**
   *   Reads frames from a file and puts them in a list.
   * 
   * @param dest       The list to put the frames in.  These frames should
   *                   be added in numerical order (or at least they will be
   *                   processed that way).
   * @param file       The file to read.
   */
  public void importFrames(List dest, String file) throws Exception;
}
