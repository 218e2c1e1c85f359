/*
 * Base for video capture sources. Subclasses supply preview start and stop, the live playthrough
 * image, setup errors and disposal. This class keeps a lazily created list of change listeners and
 * notifies them on the Swing event thread. getSnapshotImage builds on getPlaythroughImage, and
 * getControls and updateControls are optional hooks that default to no panel and no action.
 */
package com.t4l.frames.capture;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractVideoCapture {
  Vector listeners;

  public JPanel getControls() { return null; }
  public void updateControls() { }

  public void addChangeListener(ChangeListener listener) {
    if (listeners == null) {
      listeners = new Vector();
    }
    // Duplicate registrations are ignored, so each listener is notified once per change.
    if (listeners.contains(listener))
      return;
    listeners.add(listener);
  }
    
  public void removeChangeListener(ChangeListener listener) {
    if (listeners == null)
      return;
    listeners.remove(listener);
  }
    
  Runnable fire = new Runnable() {
    public void run() {
      if (listeners == null)
        return;
      for (int i = 0; i < listeners.size(); i++) {
        ChangeListener l = (ChangeListener) listeners.get(i);
        // A failing listener has its stack trace printed, and the loop goes on to the remaining
        // listeners.
        try {
          l.stateChanged(new ChangeEvent(AbstractVideoCapture.this));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  };

  protected void fireChangeListeners() {
    // On the event dispatch thread the notification runs at once; from any other thread it is
    // queued there with invokeLater, so listeners always run on that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      fire.run();
    } else {
      SwingUtilities.invokeLater(fire);
    }
  }

  /**
   * This returns a <code>String</code> that gives a human-readable description
   * of any problems that occur when preparing.
   */
  public abstract String getSetupError(Dimension d);
  public abstract void dispose();
  public abstract BufferedImage getPlaythroughImage();
  public abstract void startPreviewing() throws java.lang.Exception;
  public abstract void stopPreviewing() throws Exception;

  /**
   * Captures a still snapshot of the current image. 
   */
  public BufferedImage getSnapshotImage() {
    BufferedImage image = getPlaythroughImage();
    // Drawing into a new ARGB image gives the caller its own still frame, separate from the image
    // returned by getPlaythroughImage.
    BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics g = copy.getGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return copy;
  }
}
