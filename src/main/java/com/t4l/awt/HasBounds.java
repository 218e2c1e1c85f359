package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 *  Interface for objects with bounds that can be aligned and measured.
 */
public interface HasBounds
{
  /**
   * This is the area used for aligning and measuring the object.
   */
  public Rectangle2D getBounds();

  public Point2D getCenter();
}
