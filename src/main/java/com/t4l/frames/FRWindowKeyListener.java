package com.t4l.frames;

import com.t4l.audio.AudioEntry;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Drives the animation window from the keyboard: the arrows, Space, Backspace and Delete.
 */
final class FRWindowKeyListener extends KeyAdapter {
  final FRWindow window;
  
  FRWindowKeyListener(FRWindow window){
    this.window = window;
  }

  /**
   * Arrow keys nudge audio only when every selected object is an AudioEntry; otherwise they drive
   * transport buttons.
   */
  public void keyPressed(KeyEvent e)
  {
    int c = e.getKeyCode();

    Object[] obj = window.selectionModel.getSelection();

    // Counts the AudioEntry objects, so the count equals the length only when nothing else is
    // selected.
    int ctr = 0;
    //We loop through the selection to see whether or not it consists only of
    //audio entries. If that is the case, the arrow keys move them around
    for (int i=0; i<obj.length; i++) if (obj[i] instanceof AudioEntry) ctr++;

    // An empty selection is excluded here, so arrows then drive the transport buttons.
    if (obj.length > 0 && ctr == obj.length) {
      //... because nudgeAudio expects a Vector
      Vector list = new Vector();
      // The Vector holds the same entries in the same order as the selection array.
      for (int i=0; i<obj.length; i++) list.add(obj[i]);

      if (c == KeyEvent.VK_LEFT) {
        // Holding Shift nudges five pixels instead of one.
        nudgeAudio(SwingConstants.LEFT, e.isShiftDown() ? 5 : 1, list);
        return;
      } else if (c == KeyEvent.VK_RIGHT) {
        nudgeAudio(SwingConstants.RIGHT, e.isShiftDown() ? 5 : 1, list);
        return;
      }
    }

    if (c == KeyEvent.VK_SPACE) { //If the user wants to pause or play the animation
      if (window.isCaptureMode()) {
        window.snapshotButton.doClick();  //Acts as a Play/Pause button for capture mode
      } else {
        window.controller.playButton.doClick();
      }
    } else if ((c == KeyEvent.VK_LEFT) || (c == KeyEvent.VK_UP)) {
      // Pressing the model holds the rewind button down until keyReleased clears it.
      window.controller.rewindButton.getModel().setPressed(true);
    } else if ((c == KeyEvent.VK_RIGHT) || (c == KeyEvent.VK_DOWN)) {
      // Right and Down hold fast-forward down the same way, until keyReleased clears it.
      window.controller.fastForwardButton.getModel().setPressed(true);
    } else if ((c == KeyEvent.VK_BACK_SPACE) || (c == KeyEvent.VK_DELETE)) {
      window.deleteSelection(true, true);
    }
  }

  /**
   * Used for keyboard navigation. Nudges the audio in the passed list in the
   * direction '<code>direction</code>', either SwingConstants.LEFT or SwingConstants.RIGHT.
   *
   * Note: 'list' should only contain AudioEntry objects <b>only</b>!
   *
   * @param direction SwingConstants.LEFT or SwingConstants.RIGHT
   * @param numPixels the amount to move the audio
   * @param list The list of AudioEntry objects
   */
  public void nudgeAudio(int direction, int numPixels, Vector list) {
    // Converts a pixel distance into timeline time by differencing two x positions, so any offset
    // at x=0 cancels out.
    double delta = window.timeline.getUI().getTimeForX(numPixels) -
                   window.timeline.getUI().getTimeForX(0);

    // LEFT negates the time delta. Any value other than LEFT or RIGHT throws before anything
    // moves.
    if (direction == SwingConstants.LEFT) {
      delta = -delta;
    } else if (direction != SwingConstants.RIGHT) {
      throw new IllegalArgumentException("Unrecognized direction content: should be SwingConstants.LEFT or SwingConstants.RIGHT");
    }

    // Entries are checked one by one, and a delta clamped for one entry carries on to all later
    // entries.
    for (int i=0; i<list.size(); i++) {
      AudioEntry e = (AudioEntry)list.get(i);

      Rectangle r = window.timeline.getUI().getBounds(e);

      //Stop at the start of the timeline and keep the entries near the visible area
      if (e.getStartTime() + delta < 0) {
        // An entry already at or before zero blocks the whole move. Otherwise the delta is clamped
        // so this entry lands exactly at 0. Example: start 2.0 and delta -3.5 gives a delta of
        // -2.0.
        if (!(e.getStartTime() > 0)) return;
        else delta = Math.max(-e.getStartTime(), delta);
      } else if (r.x + r.width + delta < 30) {
        // Returning here cancels the move for every entry, not just this one, so the selection
        // moves as a group or not at all.
        return;
      } else if (r.x + delta > (window.timeline.getWidth() - 30)) {
        return;
      }
    }

    // Skips the translate when clamping reduced the move to nothing.
    if (delta == 0) return;

    //Move the audio
    window.timeline.translateEntries(list,
                                     delta,
                                     0,
                                     new Long(0));

  }

  /**
   * Releases the pressed state set in keyPressed for the same keys.
   */
  public void keyReleased(KeyEvent e)
  {
    int c = e.getKeyCode();
    if ((c == KeyEvent.VK_LEFT) || (c == KeyEvent.VK_UP)) {
      window.controller.rewindButton.getModel().setPressed(false);
    } else if ((c == KeyEvent.VK_RIGHT) || (c == KeyEvent.VK_DOWN)) {
      window.controller.fastForwardButton.getModel().setPressed(false);
    }
  }

}
