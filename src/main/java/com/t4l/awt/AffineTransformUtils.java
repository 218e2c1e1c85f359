package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static helpers for building and reading <code>AffineTransforms</code>.
 */
public class AffineTransformUtils
{
  /**
   * Creates the transform that maps the three old points onto the three new points.
   * For example the corners (0,0), (1,0), (0,1) mapped onto (2,2), (4,2), (2,4) give a
   * scale of 2 and a translation of 2.
   * @throws IllegalArgumentException if the old points lie on one line.
   */
  public static AffineTransform createTransform(Point2D oldP1, Point2D oldP2, Point2D oldP3,
                                                Point2D newP1, Point2D newP2, Point2D newP3)
  {
    // oldT carries the unit corners (0,0), (1,0) and (0,1) onto oldP1, oldP2 and oldP3. Its first
    // two columns are the edges leading away from oldP1.
    AffineTransform oldT = new AffineTransform(
        oldP2.getX()-oldP1.getX(), oldP2.getY()-oldP1.getY(),
        oldP3.getX()-oldP1.getX(), oldP3.getY()-oldP1.getY(),
        oldP1.getX(), oldP1.getY());
    // newT does the same for the new points, so the whole mapping is newT after the inverse of
    // oldT.
    AffineTransform newT = new AffineTransform(
        newP2.getX()-newP1.getX(), newP2.getY()-newP1.getY(),
        newP3.getX()-newP1.getX(), newP3.getY()-newP1.getY(),
        newP1.getX(), newP1.getY());
    try {
      // concatenate applies its argument first. The inverse of oldT takes the old points back to
      // the unit corners, and newT then carries those corners to the new points.
      newT.concatenate(oldT.createInverse());
    } catch(NoninvertibleTransformException e) {
      throw new IllegalArgumentException("The old points lie on one line: "+oldP1+", "+oldP2+", "+oldP3);
    }
    return newT;
  }

  /** Creates the transform that stretches the old rectangle onto the new rectangle. */
  public static AffineTransform createTransform(Rectangle2D oldRect, Rectangle2D newRect)
  {
    // For example, an old rect (0,0,10,10) mapped onto (5,5,20,20) gives sx = sy = 2.
    double sx = newRect.getWidth()/oldRect.getWidth();
    double sy = newRect.getHeight()/oldRect.getHeight();
    // The translation puts the old top-left corner on the new one: 5 - 0*2 = 5.
    return new AffineTransform(sx, 0, 0, sy,
        newRect.getX()-oldRect.getX()*sx, newRect.getY()-oldRect.getY()*sy);
  }

  /**
   * The angle (in radians, from -PI to PI) the transform turns the x axis by,
   * the angle that <code>AffineTransform.getRotateInstance()</code> was given.
   */
  public static double getRotationAngle(AffineTransform t)
  {
    // A rotate instance holds sin in shearY and cos in scaleX, and a uniform positive scale leaves
    // this ratio unchanged.
    return Math.atan2(t.getShearY(), t.getScaleX());
  }

  /** Whether the transform does more than scale and translate. */
  public static boolean isRotatedOrSkewed(AffineTransform t)
  {
    // Negative scales mirror the shape but still count as neither rotated nor skewed.
    return t.getShearX()!=0 || t.getShearY()!=0;
  }

  /** The bounds of the rectangle after the transform is applied to it. */
  public static Rectangle2D transform(AffineTransform t, Rectangle2D r)
  {
    // These are the bounds of the turned outline, so a rotated rectangle gives a larger box than
    // the rectangle itself.
    return t.createTransformedShape(r).getBounds2D();
  }
}
