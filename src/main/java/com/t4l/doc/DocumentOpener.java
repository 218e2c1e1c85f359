package com.t4l.doc;

import com.t4l.doc.swing.ApplicationFrame;

import java.io.File;

/**
 * Receives the files the application is asked to open.
 */
public interface DocumentOpener {
  // Names of files that document openers should skip.
  public static final String[] ignorableNames = new String[] {ApplicationFrame.OSX_LAUNCH_FILELIST};

  public void openDocument(File file);
}
