package com.t4l.awt;

import java.awt.Color;

/**
 * Interface for surfaces that can show a grid of a given size and color.
 */
public interface Grid
{
  /**
   * This sets the spacing of the grid lines, not their color or visibility.
   */
  public MeasuredDimension2D getGridSize();

  public void setGridSize(MeasuredDimension2D d);

  public boolean isGridVisible();

  public void setGridVisible(boolean b);

  public Color getGridColor();

  public void setGridColor(Color c);
}
