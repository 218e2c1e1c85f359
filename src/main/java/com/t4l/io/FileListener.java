package com.t4l.io;

import java.io.File;

/**
 * Told about files: a capture or download tells it when a file is ready, a FileMonitor when
 * files in its folder are added, removed or modified.  Each listener implements the calls
 * it cares about.
 */
public interface FileListener{
  /**
   * Callback for when a file is ready. The key is passed back so the caller can tell which request
   * it answers.
   */
  public default void fileReady(File file, Object key) {}

  public default void filesAdded(File[] files) {}

  public default void filesRemoved(File[] files) {}

  public default void filesModified(File[] files) {}
}
