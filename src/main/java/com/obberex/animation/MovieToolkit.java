/*
 * Declares a movie back end. Callers can ask whether it is available, get a FrameImporter, and
 * export an Animation or convert files while a FeedbackMonitor shows progress. They can also list
 * readable and writable file types, change settings, capture a movie whose result goes to a
 * FileListener, and shut the back end down.
 */
package com.obberex.animation;

import com.obberex.FileListener;
import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

public interface MovieToolkit {
  public boolean isAvailable();
  public FrameImporter getFrameImporter();
  
  public String exportMovie(Animation a, FeedbackMonitor monitor, String file, String type, boolean showExportDialog,
                            final File preferredLocation);
  public String convertMovie(File file, File[] f, String message, String fileType,
                             FeedbackMonitor monitor, Object settings, boolean overwrite);
  public String[] getWriteableFileTypes();
  public String[] getReadableFileTypes();
  public boolean changeMovieSettings(String fileName, String fileType, Frame parent,
                                     Animation compile);
  /** Captures a movie, reporting the result to the given listener. */
  public void captureMovie(final Frame mainFrame, int chosenFrame, int backIndex,
                           final FileListener listener);
  public void shutdown();
}
