package com.t4l.awt;

import java.awt.geom.Rectangle2D;

/**
 *  Interface for flipping.  Objects returning this can be flipped horizontally
 * and vertically.
 */
public interface Flippable
{
  /**
   * Each method mirrors the object along one axis relative to bounds.
   */
  public void flipHorizontal(Rectangle2D bounds);

  public void flipVertical(Rectangle2D bounds);
}
