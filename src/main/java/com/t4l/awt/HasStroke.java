package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 *  Interface for objects with an outline drawn by a stroke and a stroke paint.
 */
public interface HasStroke
{
  public Stroke getStroke();

  public void setStroke(Stroke s);

  public Paint getStrokePaint();

  public void setStrokePaint(Paint p);

  /**
   * When false, no outline is drawn, whatever stroke and paint are set.
   */
  public boolean isStrokeActive();

  public void setStrokeActive(boolean b);

  /** The outline of this object as the stroke draws it. */
  public Shape getStrokedShape();
}
