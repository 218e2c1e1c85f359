package com.t4l.io;

import java.io.File;

/**
 * Callback for when a file is ready. The key is passed back so the caller can tell which request
 * it answers.
 */
public interface FileListener{
  public void fileReady(File file, Object key);
}
