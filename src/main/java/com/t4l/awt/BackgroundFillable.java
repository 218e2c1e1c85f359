package com.t4l.awt;

import java.awt.Color;

/**
 *  Interface for objects with a background color that can be turned on and off.
 */
public interface BackgroundFillable
{
  /**
   * This is only the color; whether it is painted is set by setBackgroundFillActive.
   */
  public Color getBackgroundFill();

  public void setBackgroundFill(Color c);

  public boolean isBackgroundFillActive();

  public void setBackgroundFillActive(boolean b);
}
