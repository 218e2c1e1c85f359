package com.t4l.awt;

import java.awt.Graphics;

/**
 *  Interface for objects that can paint themselves into a Graphics
 * at the origin, within a known width and height.
 */
public interface Paintable
{
  /**
   * The width and height the painting fits in, measured from the origin.
   */
  public int getWidth();

  public int getHeight();

  /** Paints this object; the boolean is a hint whose meaning each implementation documents. */
  public void paint(Graphics g, boolean b);
}
