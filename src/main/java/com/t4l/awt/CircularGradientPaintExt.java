/*
 * Describes a circular gradient by an outer point and a center, and delegates all painting to a
 * RadialGradientPaintExt built over the square that encloses that circle. Both points are stored
 * as private copies and handed out as new copies, so callers cannot move them.
 */
package com.t4l.awt;

import com.sun.glf.goodies.RadialGradientPaintExt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public class CircularGradientPaintExt implements Paint {
  public final RadialGradientPaintExt realPaint;

  Point2D                             point1, point2;

  private void setPoint1(Point2D point) {
    point1 = new Point2D.Double();
    point1.setLocation(point);
  }

  public Point2D getPoint1() {
    Point2D pick1 = new Point2D.Double();
    pick1.setLocation(point1);
    return pick1;
  }

  public AffineTransform getTransform() {
    return realPaint.getTransform();
  }

  public Point2D getPoint2() {
    Point2D pick2 = new Point2D.Double();
    pick2.setLocation(point2);
    return pick2;
  }

  private void setPoint2(Point2D point) {
    point2 = new Point2D.Double();
    point2.setLocation(point);
  }

  /**
   * Returns the first entry of the delegate's color array, while getColor1 returns the last.
   */
  public Color getColor2() {
    Color[] colors = realPaint.getColors();
    return colors[0];
  }

  public Color getColor1() {
    Color[] colors = realPaint.getColors();
    return colors[colors.length - 1];
  }

  public CircularGradientPaintExt(Point2D outerPoint, Point2D center, Color[] colors, float[] positions) {
    this(outerPoint, center, colors, positions, null);
  }

  public CircularGradientPaintExt(Point2D outerPoint, Point2D center, Color[] colors, float[] positions, AffineTransform xform) {
    setPoint1(outerPoint);//outer
    setPoint2(center);//inner
    // The radius is the outer point's distance from the center: center (10,10) and outer point
    // (13,14) give 5, so the box is x=5, y=5, width 10, height 10.
    double radius = outerPoint.distance(center);
    Rectangle2D enclosingBox = new Rectangle2D.Double(center.getX() - radius, center.getY() - radius, 2.0D * radius, 2.0D * radius);
    realPaint = new RadialGradientPaintExt(enclosingBox, colors, positions, xform);
  }

  public float[] getIntervals() {
    return realPaint.getIntervals();
  }

  public Color[] getColors() {
    return realPaint.getColors();
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
                                    RenderingHints hints) {
    return realPaint.createContext(cm, deviceBounds, userBounds, xform, hints);
  }

  public int getTransparency() {
    return realPaint.getTransparency();
  }

  /**
   * Reports a non-cyclic gradient no matter what the delegate does.
   */
  public boolean isCyclic() {
    return false;
  }

}
