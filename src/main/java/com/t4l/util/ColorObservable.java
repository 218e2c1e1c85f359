/*
 * Holds a current Paint and tells Observers when it changes, notifying them on a separate thread.
 * With a nonzero delay, notification waits until no new color has arrived for that many
 * milliseconds, so a burst of changes yields one notification. The shared instances immediate and
 * delayed (500 ms) are kept in step: the one-argument setColor on either also sets the other
 * through the two-argument form, which does not forward.
 */
package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Observable;

public class ColorObservable extends Observable {
  public static ColorObservable immediate = new ColorObservable(Color.black);
  public static ColorObservable delayed = new ColorObservable(Color.black, 500);

  Object eventKey = new Long(0);

  Paint color;
  int delay = 0;
  boolean notifyRunning = false;
  long lastEvent = 0;

  public ColorObservable() {
    this.color = null;
  }

  public ColorObservable(Paint color) {
    this.color = color;
  }

  public ColorObservable(Paint color, int delay) {
    this.color = color;
    this.delay = delay;
  }

  public void setColor(Paint color) {
    if(color.equals(this.color)) { return; }

    setColor(color, delay);

    if (delay == 0) {
      // don't iterate forever
      delayed.setColor(color, delayed.delay);
    } else {
      // don't iterate forever
      immediate.setColor(color, 0);
    }
  }

  public void setColor(Paint color, int d) {
    // A null color is stored as black; an equal color changes nothing and sends no notification.
    if (color == null) color = Color.black;

    if(color.equals(this.color)) { return;}

    this.color = color;
    // Each change restarts the delay window that the notify thread measures from.
    lastEvent = System.currentTimeMillis();

    // While a waiting thread is running, later changes only push lastEvent forward.
    if (!notifyRunning) {
      Thread t = new Thread(notify);
      t.start();
    }
  }

  public void setEventKey(Object eventKey) {
    this.eventKey = eventKey;
  }

  public Object getEventKey() {
    return eventKey;
  }

  private long getLastEvent() {
    return lastEvent;
  }

  private int getDelay() {
    return delay;
  }

  public Paint getColor() {
    if (color == null) color = Color.black; // avoid a null value.    
    return color;
  }

  Runnable notify = new Runnable() {
    public void run() {
      if (getDelay() > 0) {
        notifyRunning = true;
      }

      // wait until no new color has arrived for the length of the delay
      while (notifyRunning) {
        long c = System.currentTimeMillis();

        // Polls every 50 ms; with delay 500 and changes at 0 and 300 ms, observers hear once, near
        // 800 ms. With delay 0 the loop is skipped and notification is immediate.
        if ((c - getLastEvent()) < getDelay()) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            Thread.yield(); // pause
          }
        } else {
          // skip out
          notifyRunning = false;
          break;
        }
      } // while notify loop is still in the "delay" state

      setChanged();
      notifyObservers();

      notifyRunning = false;
    }
  }; // Runnable notify
} // class ColorObservable
