package com.t4l.awt;

import java.awt.Color;

/**
 *  Interface for objects that can cast a drop shadow.
 *  The shadow is cast <code>offset</code> pixels away at the angle <code>theta</code>,
 * blurred by <code>diffusion</code>.
 */
public interface HasDropShadow
{
  public boolean isShadowActive();

  public void setShadowActive(boolean b);

  public Color getShadowColor();

  public void setShadowColor(Color c);

  /**
   * The shadow's opacity, kept apart from the color set by setShadowColor.
   */
  public float getShadowAlpha();

  public void setShadowAlpha(float alpha);

  public float getShadowDiffusion();

  public void setShadowDiffusion(float diffusion);

  /**
   * Offset and theta together place the shadow relative to the object.
   */
  public float getShadowOffset();

  public void setShadowOffset(float offset);

  public float getShadowTheta();

  public void setShadowTheta(float theta);

  /** Drops the drawn shadow so it is made again at the next paint. */
  public void invalidateShadow();
}
