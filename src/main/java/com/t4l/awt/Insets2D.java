/*
 * Holds four public, mutable margins; the constructor takes them in top, left, bottom, right
 * order.
 */
package com.t4l.awt;

/**
 * Like <code>java.awt.Insets</code>, but with double precision.
 */
public class Insets2D
{
  public double top, left, bottom, right;

  public Insets2D(double top, double left, double bottom, double right)
  {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
  }
}
