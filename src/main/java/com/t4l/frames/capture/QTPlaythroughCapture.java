package com.t4l.frames.capture;

import com.t4l.error.ErrorManager;
import com.t4l.qt.QTImage;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

/**
 * A QuickTime camera as a live source for the animation window's camera mode. Nothing is opened
 * until previewing starts; each call to getPlaythroughImage grabs the latest picture.
 */
public class QTPlaythroughCapture extends AbstractVideoCapture {
  final Dimension size;
  QDGraphics gworld;
  QTImage qtImage;
  SequenceGrabber grabber;
  SGVideoChannel video;

  public QTPlaythroughCapture(Dimension size) {
    // Copied, so the caller's object is not shared. getSetupError later resizes this copy in
    // place.
    this.size = new Dimension(size);
  }

  /**
   * Tries to start the camera at the given size, and stops it again. Returns null when that
   * works, otherwise a description of the problem.
   */
  public String getSetupError(Dimension d) {
    // A new size first tears down the grabber, because the offscreen graphics were built at the
    // old size.
    if (d != null && !d.equals(size)) {
      dispose();
      size.setSize(d);
    }
    try {
      startPreviewing();
      stopPreviewing();
      return null;
    } catch (Exception e) {
      // Falls back to toString when there is no message, so null comes back only on success.
      return e.getMessage() == null ? e.toString() : e.getMessage();
    }
  }

  public synchronized void startPreviewing() throws Exception {
    if (grabber == null) {
      try {
        gworld = new QDGraphics(32, new QDRect(0, 0, size.width, size.height));
        qtImage = new QTImage(size, gworld);
        grabber = new SequenceGrabber();
        video = new SGVideoChannel(grabber);
        video.setBounds(new QDRect(size.width, size.height));
        video.setUsage(7);
        grabber.prepare(true, false);
        grabber.setGWorld(gworld, null);
      } catch (Exception e) {
        // Partly built objects are released and grabber goes back to null, so the next call starts
        // from scratch.
        dispose();
        throw e;
      }
    }
    // Calling again while already previewing only fires the listeners.
    if (!grabber.isPreviewMode()) grabber.startPreview();
    fireChangeListeners();
  }

  public synchronized void stopPreviewing() throws Exception {
    if (grabber != null && grabber.isPreviewMode()) grabber.stop();
    fireChangeListeners();
  }

  /** The latest camera picture, or a blank picture of the capture size when there is none. */
  public synchronized BufferedImage getPlaythroughImage() {
    try {
      // The camera starts on the first request for a picture.
      if (grabber == null) startPreviewing();
      grabber.idle();
      return qtImage.getImage();
    } catch (Exception e) {
      ErrorManager.printOnce(e);
      // The blank image means callers never get null, even when the camera fails.
      return new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    }
  }

  public synchronized void dispose() {
    try {
      if (grabber != null) {
        if (grabber.isPreviewMode() || grabber.isRecordMode()) grabber.stop();
        if (video != null) grabber.disposeChannel(video);
        grabber.release();
      }
      if (gworld != null) gworld.disposeQTObject();
    } catch (QTException e) {
      ErrorManager.println(e);
    }
    // The fields are cleared even if a release step threw, so startPreviewing always rebuilds
    // everything.
    grabber = null;
    video = null;
    gworld = null;
    qtImage = null;
  }
}
