package com.t4l.awt;

import java.awt.Paint;

/**
 *  Interface for objects whose inside is painted with a fill.
 */
public interface Fillable
{
  /**
   * Any Paint can fill the inside, including gradients and textures.
   */
  public Paint getFill();

  public void setFill(Paint p);
}
