package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * A serializable copy of any shape, made from its path.
 */
public class SerializableShape extends Path2D.Double
{
  private static final long serialVersionUID = 1L;

  public SerializableShape(Shape s)
  {
    // The path of the shape is copied, so later changes to that shape do not reach this one.
    super(s);
  }

  /** Written as a plain Path2D.Double: this class can't be rebuilt when read back, as Path2D has no accessible constructor. */
  private Object writeReplace()
  {
    // Readers get back a Path2D.Double, not a SerializableShape.
    return new Path2D.Double(this);
  }
}
