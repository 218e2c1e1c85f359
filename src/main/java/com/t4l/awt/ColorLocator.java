package com.t4l.awt;

import java.awt.Color;
import java.awt.Point;

/**
 * Interface for color pickers that lay colors out over an area: it maps
 * points to colors and colors back to points.
 */
public interface ColorLocator
{
  /**
   * Points for which this is false get null from getColor.
   */
  public boolean contains(Point p);

  /** The color at the point, or null if the point is outside the area. */
  public Color getColor(Point p);

  /** The point in the area closest to the point given. */
  public Point getClosestPointTo(Point p);

  /** Where the color lies in the area. */
  public Point getPoint(Color c);
}
