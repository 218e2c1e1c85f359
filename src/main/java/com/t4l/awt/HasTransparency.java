package com.t4l.awt;

/**
 *  Interface for objects drawn with an overall opacity (0 is clear, 1 is opaque).
 */
public interface HasTransparency
{
  /**
   * Runs from 0 (clear) to 1 (opaque) and applies to the object as a whole.
   */
  public float getAlpha();

  public void setAlpha(float alpha);
}
