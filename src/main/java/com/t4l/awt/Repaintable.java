package com.t4l.awt;

import java.awt.Rectangle;

/**
 *  Interface for whatever displays objects and can repaint the area
 * that one or several of them cover.
 */
public interface Repaintable
{
  /** The area the objects cover on screen. */
  public Rectangle getBounds(Object[] obj);

  public void repaint(Object obj);

  public void repaint(Object[] obj);

  public void repaint(Rectangle r);

  /**
   * Repaints the whole display, for use when the changed area is unknown.
   */
  public void repaintAll();
}
