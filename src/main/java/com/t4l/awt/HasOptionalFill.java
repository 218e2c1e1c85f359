package com.t4l.awt;

/**
 *  Interface for fillable objects whose fill can be turned off.
 */
public interface HasOptionalFill extends Fillable
{
  /**
   * When false, the inside is not painted, whatever getFill returns.
   */
  public boolean isFillActive();

  public void setFillActive(boolean b);
}
