package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/** This class implements an angular gradient where the angle is measured
relative to the gradient's center.
*/
public class AngularGradientPaint implements Paint {

  /** Returns a clone of this gradient's transform. */
  public AffineTransform getTransform () {
    // A copy is returned, so callers cannot change this paint's transform.
    return new AffineTransform(transform);
  }

  /** Returns the gradient's center. */
  public Point2D getCenter() {
    Point2D p = new Point2D.Float();
    p.setLocation(gradientBounds.getCenterX(), gradientBounds.getCenterY());
    return p;
  }

  /** Returns a clone of the gradient bounds. */
  public Rectangle2D getBounds() {
    return (Rectangle2D)gradientBounds.clone();
  }

  /** Returns the initial ray's defining point. */
  public Point2D getPoint2() {
    Point2D p = new Point2D.Float();
    if (point2 != null)
      p.setLocation(point2);
    else {
      Point2D c = getCenter();
      // Without a stored second point, a point 100 units from the center along the initial angle
      // is made up.
      p.setLocation(c.getX()+100*Math.cos(initialAngle),
                    c.getY()-100*Math.sin(initialAngle));
    }
    return p;
  }

  /** Returns a new gradient with the given center and second point.  The new
   *  gradient has the same colors, intervals, and transform.
   */
  public AngularGradientPaint deriveAngularGradientPaint(Point2D center,
                                                       Point2D p2) {
    return new AngularGradientPaint(center, p2, colors, intervals, transform);
  }

  /** Returns a new gradient with the given colors and the center, second
      point, intervals, and transform of the current gradient.
   */
   public AngularGradientPaint deriveAngularGradientPaint(Color[] colors) {
    return new AngularGradientPaint(getCenter(), getPoint2(), colors, intervals, transform);
  }

  /** Returns a string description of this AngularGradientPaint. */
  public String toString() {
    return "AngularGradientPaint[ center="+getCenter()+" point2="+getPoint2()+
           " transform="+getTransform()+"]";
  }

  /** Creates a new angular gradient based on this gradient that is
      translated by the given displacement. */
  public AngularGradientPaint translate(double dx, double dy) {

    // The displacement is given in device space; applying the inverse transform's linear part
    // (d[0..3]) maps it into gradient space, and translation terms are skipped because a
    // displacement has none.
    if (!transform.isIdentity()) {
      double oldDX = dx;
      double oldDY = dy;
      double[] d = new double[6];
      AffineTransform t = transform;
      try {
        t = t.createInverse();
      } catch (NoninvertibleTransformException e) {
        // A non-invertible transform cannot map the displacement back, so the checked exception is
        // rethrown unchecked.
        throw new RuntimeException(e.getLocalizedMessage());
      }
      t.getMatrix(d);
      dx = oldDX * d[0] + oldDY * d[2];
      dy = oldDX * d[1] + oldDY * d[3];
    }

     Point2D center = getCenter();
     Point2D p2 = getPoint2();

     center.setLocation(center.getX() + dx, center.getY() + dy);
     p2.setLocation(p2.getX() + dx, p2.getY() + dy);

     return deriveAngularGradientPaint(center, p2);
  }

  Color[] colors;
  float[] intervals;
  public Color[] getColors() {
    Color[] colors = new Color[this.colors.length];
    System.arraycopy(this.colors, 0,
                     colors, 0,
                     this.colors.length);
    return colors;
  }
  public float[] getIntervals() {
    float[] intervals = new float[this.intervals.length];
    System.arraycopy(this.intervals, 0,
                     intervals, 0,
                     this.intervals.length);
    return intervals;
  }

  /** Constructs a gradient from the first color to the last see
      AngularGradientPaint(Point2D, Point2D, Color[], float[]), and
      where this AngularGradient is not transformed.
  */
 public AngularGradientPaint(Point2D center,
                             Point2D p2,
                             Color[] colors,
                             float[] intervals
                             ) {

  this(center,p2,colors,intervals,null);
}

  /** Constructs a gradient centered at center that rotates.  The user
 * supplies a point2 to specify the initial angle.
 *
 * @param center the center of the gradient.
      @param p2 defines a point on the initial ray.
      @param colors is an array of colors to use in the gradient.
      @param intervals specifies the relative length of each transition
             from one color to the next.  All values must be positive.
 */
  public AngularGradientPaint( Point2D center,
                               Point2D p2,
                               Color[] colors,
                               float[] intervals,
                               AffineTransform t
                               ) {

    // atan2 is negated, so the angle turns the opposite way from the y-down screen coordinates;
    // e.g. p2 directly below the center gives -pi/2, stored later as 3pi/2.
    this(center, colors, intervals, -(float)Math.atan2(p2.getY()-center.getY(),
                                                       p2.getX()-center.getX()
                                                       ),
         t);
    // The given point is copied so that later changes by the caller do not affect this gradient.
    point2 = new Point2D.Float();
    point2.setLocation(p2);
  }

  Point2D point2 = null;
  /** Constructs a gradient centered at center.
 *
 * @param center the center of the gradient.
 * @param colors is an array of colors to use in the gradient.
      @param intervals specifies the relative length of each transition
             from one color to the next.  All values must be positive.
 *
 * @see #getPoint2()
 */
  public AngularGradientPaint (
                               Point2D center,  /* The center of the colors */
                               Color[] colors,  /* the array of colors used
                                                  to create this gradient */
                               float[] intervals, /* the interval between the colors,
                                                     intervals can not have negative or
                                                     null values */
                               float initialAngle /* The initial angle of color0,
                                                     measure from the horizontal. */
                               ) {
    this(center, colors, intervals, initialAngle, null);
  }
  /** Constructs a gradient centered at center.
  *
  * @param center the center of the gradient.
 * @param colors is an array of colors to use in the gradient.
      @param intervals specifies the relative length of each transition
             from one color to the next.  All values must be positive.
 *
 * @see #getPoint2()
 */
  public AngularGradientPaint ( Point2D center,  /* The center of the colors */
                                Color[] colors,  /* the array of colors used
                                                   to create this gradient */
                                float[] intervals, /* the interval between the colors,
                                                     intervals can not have negative or
                                                     null values */
                                float initialAngle, /* The initial angle of color0,
                                                       measure from the horizontal. */
                                AffineTransform transform
                                ) {

    // A null transform means identity; a given one is copied so the caller can't change it
    // afterwards.
    if (transform == null)
      this.transform = new AffineTransform();
    else
      this.transform = new AffineTransform(transform);

    // //////
    // check args
    // //////
    if (center==null) {
      throw new IllegalArgumentException("center==null");
    }
    if (colors==null) {
      throw new IllegalArgumentException("colors==null");
    }
    if (intervals==null) {
      throw new IllegalArgumentException("I==null");
    }
    if (colors.length<2) {
      throw new IllegalArgumentException("colors.length<2");
    }
    // Each interval is the transition between two neighbouring colors, so n colors need n-1
    // intervals.
    if (colors.length!=intervals.length+1) {
      throw new IllegalArgumentException("colors.length!=I.length+1");
    }

    // //////
    // initialize bounds around the center
    // //////
    Rectangle2D bounds = new Rectangle2D.Double(center.getX()-20,
                                                center.getY()-20,
                                                40,
                                                40
                                                );
    this.gradientBounds = new Rectangle2D.Float();
    this.gradientBounds.setRect((float)bounds.getX(),
                                (float)bounds.getY(),
                                (float)bounds.getWidth(),
                                (float)bounds.getHeight()
                                );
    // //////
    // initialize arrays
    // //////
    this.colors = new Color[colors.length];
    System.arraycopy(colors, 0,
                     this.colors, 0,
                     colors.length);
    // The intervals are normalised in a copy so the caller's array is left unchanged.
    float temp[] = new float[intervals.length];
    System.arraycopy(intervals, 0,
                     temp, 0,
                     intervals.length);
    intervals = temp;

    float sum = 0;
    for (int i=0;i<intervals.length;i++) {
      // Zero is rejected as well as negatives, which also keeps the sum positive for the division
      // below.
      if (intervals[i]<=0) {
        throw new IllegalArgumentException("Cannot use negative or null "+
                                         "interval: "+intervals[i]);
      }
      sum += intervals[i];
    }
    for (int i=0;i<intervals.length;i++) {
      // Normalised to fractions summing to 1, e.g. {1, 3} becomes {0.25, 0.75}.
      intervals[i] /= sum;
    }
    this.intervals = intervals;

    boolean opaque = true;

    // The paint is opaque only if every color has alpha 255; one translucent color makes the whole
    // paint translucent.
    for (int i = 0; i<this.colors.length;i++) {
      opaque = opaque && (this.colors[i].getAlpha() == 255);
    }
    if (opaque) transparency = java.awt.Transparency.OPAQUE;
    else transparency = java.awt.Transparency.TRANSLUCENT;

    // Make all angles positive.
    while (initialAngle < 0)
      initialAngle += (float) (Math.PI * 2);

    // The stored angle is never negative; the loop adds whole turns, e.g. -pi/2 becomes 3pi/2.
    this.initialAngle = initialAngle;
  }

  public float getInitialAngle() {
    return initialAngle;
  }

  float initialAngle;
  private Rectangle2D.Float gradientBounds;
  AffineTransform transform;
  int transparency;

  AngularGradientPaintContext lastContext = null;
  AffineTransform lastTransform = null;
  boolean lastAntialias = false;

  public PaintContext createContext(ColorModel cm,
                                    Rectangle deviceBounds,
                                    Rectangle2D userBounds,
                                    AffineTransform t,
                                    RenderingHints hints) {
    AffineTransform transform = t;

    boolean antialias;

    if (hints != null) {
      if (hints.containsKey(RenderingHints.KEY_ANTIALIASING)) {
        // The first hint present decides: antialiasing, then color rendering, then rendering
        // quality; DEFAULT counts as on, and with no relevant hint it is on.
        antialias = (hints.get(RenderingHints.KEY_ANTIALIASING).equals(RenderingHints.VALUE_ANTIALIAS_ON) ||
                     hints.get(RenderingHints.KEY_ANTIALIASING).equals(RenderingHints.VALUE_ANTIALIAS_DEFAULT));
      } else
        if (hints.containsKey(RenderingHints.KEY_COLOR_RENDERING)) {
          antialias = (hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(RenderingHints.VALUE_COLOR_RENDER_QUALITY) ||
                       hints.get(RenderingHints.KEY_COLOR_RENDERING).equals(RenderingHints.VALUE_COLOR_RENDER_DEFAULT));
        } else
          if (hints.containsKey(RenderingHints.KEY_RENDERING)) {
            antialias = (hints.get(RenderingHints.KEY_RENDERING).equals(RenderingHints.VALUE_RENDER_QUALITY) ||
                         hints.get(RenderingHints.KEY_RENDERING).equals(RenderingHints.VALUE_RENDER_DEFAULT));
          } else
            antialias = true;
    } else
      antialias = true;

    if (transform == null) {
      transform = new AffineTransform();
    } else {
      transform = new AffineTransform(transform);
    }

    // The device transform is applied after this paint's own transform, mapping gradient space to
    // device space.
    transform.concatenate(this.transform);

    try {
      // The last context is reused while the combined transform and antialias setting stay the
      // same, avoiding a rebuild for each fill.
      if (lastContext == null ||
          lastTransform == null ||
          lastTransform.equals(transform) == false ||
          lastAntialias != antialias) {
        // A copy is cached, since the transform built above might be changed later.
        lastTransform = new AffineTransform(transform);
        lastAntialias = antialias;
        lastContext = new AngularGradientPaintContext(
                                                      gradientBounds,
                                                      colors,
                                                      intervals,
                                                      transform,
                                                      initialAngle,
                                                      antialias);
      }
      return lastContext;
    } catch (NoninvertibleTransformException e) {
      // The message shows the incoming device transform, not the combined one that failed to
      // invert.
      throw new IllegalArgumentException("transform should be invertible: "+t.toString());
    }
  }

  public int getTransparency() { return transparency; }
}
