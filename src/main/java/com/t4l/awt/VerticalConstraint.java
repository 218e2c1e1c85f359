package com.t4l.awt;

/**
 * The constraint of a component in a <code>VerticalLayout</code>: its alignment
 * places it between the components with the smallest and largest alignments.
 */
public class VerticalConstraint
{
  public float alignment;

  public VerticalConstraint(float alignment)
  {
    this.alignment = alignment;
  }
}
