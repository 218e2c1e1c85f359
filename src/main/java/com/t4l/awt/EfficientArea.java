/*
 * Speeds up scale-and-translate transforms of an Area. It reaches into the private curve list
 * through reflection and rebuilds each Order0 to Order3 segment with mapped coordinates, instead
 * of running the general Area.transform. The first constructor call runs init, which looks up the
 * private fields, constructors and the invalidateBounds method once and keeps them in static
 * fields shared by every instance. If any lookup fails, curvesField stays null and all overrides
 * forward to Area. transform, translate and scale all lead into one private transform(a, d, e, f),
 * which falls back to Area.transform whenever it aborts or hits an exception.
 */
package com.t4l.awt;

import com.t4l.error.ErrorManager;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

/**
 *  A subclass of Area that can be a substitution for <tt>Area</tt>.
 * <p>
 *   When a transform only scales and translates, the internally kept curves
 * are rebuilt directly with the new coordinates through reflection.  If those
 * conditions are not met, or the internal classes can not be reached, it
 * simply forwards the call to its super class Area.
 */
public class EfficientArea extends Area
{
  /**
   *  User debugging function.
   */
  public static void main(String[] argv)
  {
    // Benchmark that builds 20 random closed paths of 100 cubic segments each, with coordinates in
    // [0, 100). It then times copying and scaling every area by 0.8 through EfficientArea against
    // plain Area.
    GeneralPath path[] = new GeneralPath[20];


    AffineTransform at = new AffineTransform(.8,0,0,.8,0,0);

    for(int j =0; j < path.length; j++)
    {
      GeneralPath gpath = new GeneralPath();
      path[j] = gpath;
      gpath.moveTo(50,50);
      for(int i=0; i < 100; i++)
      {
        float fx1 = (float) (100*Math.random());
        float fy1 = (float) (100*Math.random());
        float fx2 = (float) (100*Math.random());
        float fy2 = (float) (100*Math.random());
        float fx3 = (float) (100*Math.random());
        float fy3 = (float) (100*Math.random());
        gpath.curveTo(fx1, fy1, fx2, fy2, fx3, fy3);
      }
      gpath.closePath();
    }
    System.out.println("Paths Constructed.");

    Area area[] = new Area[path.length];
    for(int j =0; j < area.length; j++)
    {
     // Areas are built once, outside the timed loops, so both timings cover only the copy and the
     // transform.
     area[j] = new Area(path[j]);
    }
    System.out.println("Areas Constructed.");

    long t1 = System.currentTimeMillis();
    for(int j =0; j < area.length; j++)
    {
     // Copying through the Shape constructor also runs init, so the first iteration pays for the
     // reflection lookups.
     EfficientArea ea = new EfficientArea(area[j]);
     ea.transform(at);
    }
    long t2 = System.currentTimeMillis();
    long c1 = t2 - t1;

    System.out.println(""+"efficient time: "+c1);

    t1 = System.currentTimeMillis();
    for(int j =0; j < area.length; j++)
    {
     Area a = new Area(area[j]);
     a.transform(at);
    }
    t2 = System.currentTimeMillis();
    c1 = t2 - t1;
    System.out.println(""+"normal time: "+c1);

    System.out.println("Finished");
   System.exit(0);
  }

  /**
   *  General constructor.  See <tt>java.awt.Area</tt>.
   */
  public EfficientArea()
  {
    // Every constructor calls init so the reflection handles exist before any override needs them;
    // only the first call in the JVM does real work.
    init();
  }

  /**
   *  General constructor.  See <tt>java.awt.Area</tt>.
   */
  public EfficientArea(Shape s)
  {
    super(s);
    init();
  }

  /**
   * Clone constructor.
   */
  public Object clone()
  {
    // Copies by passing this as a Shape, so the result is an EfficientArea with the same outline.
    return new EfficientArea(this);
  }

  /**
   * Reflection handles shared by all instances; curvesField also serves as the success flag and is
   * non-null only when every lookup in init succeeded.
   */
  static private Field curvesField;
  /**
   * Coordinate fields indexed by segment type: 0 for Order0, 1-2 for Order1, 3-5 for Order2 and
   * 6-9 for Order3, in the same order in both arrays; transform reads them by these fixed
   * positions.
   */
  static private Field xFields[];
  static private Field yFields[];
  static private Class curveClass;
  static private Constructor order0Constructor;
  static private Constructor order1Constructor;
  static private Constructor order2Constructor;
  static private Constructor order3Constructor;
  static private Class o0Class;
  static private Class o1Class;
  static private Class o2Class;
  static private Class o3Class;
  static private Method invalidateBoundsMethod;
  static private Field directionField;
  /**
   * Set by the first init call so that a failed lookup is not retried by later instances.
   */
  static private boolean triedYet = false;

  /**
   * Looks up and opens every private member that transform and add use. Any Throwable, such as a
   * missing class, a missing field or denied access, leaves curvesField null and so disables the
   * shortcut paths.
   */
  private void init()
  {
    if (curvesField != null || triedYet) return;
    triedYet = true;

    try
    {
      curvesField = areaClass().getDeclaredField("curves");
      curvesField.setAccessible(true);
      invalidateBoundsMethod = areaClass().getDeclaredMethod("invalidateBounds");
      Vector xf = new Vector(10);
      Vector yf = new Vector(10);

      curveClass = Class.forName("sun.awt.geom.Curve");
      o0Class = Class.forName("sun.awt.geom.Order0");
      o1Class = Class.forName("sun.awt.geom.Order1");
      o2Class = Class.forName("sun.awt.geom.Order2");
      o3Class = Class.forName("sun.awt.geom.Order3");

      // The order of these add calls defines the indices transform uses; inserting or reordering
      // entries shifts them.
      xf.add(o0Class.getDeclaredField("x"));

      xf.add(o1Class.getDeclaredField("x0"));
      xf.add(o1Class.getDeclaredField("x1"));

      xf.add(o2Class.getDeclaredField("x0"));
      xf.add(o2Class.getDeclaredField("cx0"));
      xf.add(o2Class.getDeclaredField("x1"));

      xf.add(o3Class.getDeclaredField("x0"));
      xf.add(o3Class.getDeclaredField("cx0"));
      xf.add(o3Class.getDeclaredField("cx1"));
      xf.add(o3Class.getDeclaredField("x1"));

      yf.add(o0Class.getDeclaredField("y"));

      yf.add(o1Class.getDeclaredField("y0"));
      yf.add(o1Class.getDeclaredField("y1"));

      yf.add(o2Class.getDeclaredField("y0"));
      yf.add(o2Class.getDeclaredField("cy0"));
      yf.add(o2Class.getDeclaredField("y1"));

      yf.add(o3Class.getDeclaredField("y0"));
      yf.add(o3Class.getDeclaredField("cy0"));
      yf.add(o3Class.getDeclaredField("cy1"));
      yf.add(o3Class.getDeclaredField("y1"));

      // These signatures match the argument arrays built in transform: coordinates as doubles,
      // followed by the int direction for orders 1 to 3.
      order0Constructor = o0Class.getDeclaredConstructor(new Class[] {double.class, double.class});
      order1Constructor = o1Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, int.class});
      order2Constructor = o2Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, double.class, double.class, int.class});
      order3Constructor = o3Class.getDeclaredConstructor(new Class[] {double.class, double.class, double.class, double.class, double.class, double.class, double.class, double.class, int.class});

      order0Constructor.setAccessible(true);
      order1Constructor.setAccessible(true);
      order2Constructor.setAccessible(true);
      order3Constructor.setAccessible(true);

      directionField = curveClass.getDeclaredField("direction");
      directionField.setAccessible(true);

      xFields = (Field[]) xf.toArray(new Field[xf.size()]);
      yFields = (Field[]) yf.toArray(new Field[yf.size()]);

      for(int i=0; i < xFields.length; i++)
      {
        xFields[i].setAccessible(true);
      }

      for(int i=0; i < yFields.length; i++)
      {
        yFields[i].setAccessible(true);
      }

      invalidateBoundsMethod.setAccessible(true);
    } catch(Throwable e) { curvesField = null; }


  }

  static Class areaClass;
  /**
   * Resolves and caches java.awt.geom.Area by name; a missing class is rethrown as
   * NoClassDefFoundError, which the Throwable catch in init absorbs.
   */
  static private Class areaClass()
  {
    if (areaClass != null) return areaClass;
    try
    {
      areaClass = Class.forName("java.awt.geom.Area");
    }catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    return areaClass;
  }

  /**
   *  Function to calculate if an affine transform can be efficiently computed.  Scaling
   * and translating are simplified.
   */
  static public boolean isEfficientTransform(AffineTransform at)
  {
    // Returns false whenever init failed, so transform then always takes the Area path.
    if (curvesField == null) return false;

    // getMatrix fills {m00, m10, m01, m11, m02, m12}. Only the shear terms at 1 and 2 are checked,
    // and their sign is dropped so both directions are compared against the same limit.
    double mat[] = new double[6];
    at.getMatrix(mat);
    if (mat[1] < 0) mat[1] = -mat[1];
    if (mat[2] < 0) mat[2] = -mat[2];

    // the transform has to have tiny or no rotation or shearing.  In that case
    // we can use simplfied logic.
    if (mat[1] > .001) return false;
    // Shear up to 0.001 passes, and the caller then keeps only entries 0, 3, 4 and 5, so such
    // shear is left out. Example: a 0.8 scale gives {0.8, 0, 0, 0.8, 0, 0} and passes; a 45 degree
    // rotation has about 0.707 at entries 1 and 2 and fails.
    if (mat[2] > .001) return false;
    return true;
  }

  /**
   *  If this area is empty, takes over the curves of the given area directly;
   * otherwise forwards to <tt>Area.add</tt>.
   */
  public void add(Area a)
  {
    // Without the reflection handles this is a plain Area.add.
    if (curvesField == null) { super.add(a); return; }
    try
    {
      Vector myCurves = (Vector) curvesField.get(this);
      // When this area has no curves the union equals a, so a's curve Vector reference is stored
      // here directly and the general merge is skipped.
      if (myCurves == null || myCurves.size() == 0)
      {
        Vector aCurves = (Vector) curvesField.get(a);
        curvesField.set(this, aCurves);
        // The cached bounds describe the old empty curve list, so they are cleared after the swap.
        invalidateBoundsMethod.invoke(this);
        return;
      }
      super.add(a);
    }catch(Throwable e)
    {
      // Any reflection failure falls back to the ordinary union.
      super.add(a);
    }
  }

  /**
   * Try to do the math ourselves in some cases.
   */
  public void transform(AffineTransform xform)
  {
    // Example: a 0.8 scale with translation (5, 0) passes the check and becomes transform(0.8,
    // 0.8, 5, 0); rotations and larger shears go to Area.transform.
    if (isEfficientTransform(xform))
    {
      double mat[] = new double[6];
      xform.getMatrix(mat);
      transform(mat[0], mat[3], mat[4], mat[5]);
    }
    else
    {
      super.transform(xform);
    }
  }

  /**
   * Try to do the math ourselves in some cases.
   */
  public void translate(double tx, double ty)
  {
    // Calls the private scale-and-translate path directly with unit scale, without
    // isEfficientTransform; any failure there is handled by that method's own fallback.
    transform(1, 1, tx, ty);
  }

  /**
   * Try to do the math ourselves in some cases.
   */
  public void scale(double sx, double sy)
  {
    // Scales about the origin with no translation; zero or positive factors stay on the fast path,
    // and negative ones end in Area.transform.
    transform(sx, sy, 0, 0);
  }

  /**
   * Thrown only inside transform to leave the fast path quietly; unlike other exceptions, it is
   * not reported before the fallback runs.
   */
  static class AbortException extends Exception
  {
    final EfficientArea outer;
    AbortException(EfficientArea o) { outer = o; }
  }

  /**
   * Scales by (a, d) and then translates by (e, f), rebuilding each curve;
   * falls back to <tt>Area.transform</tt> on failure.
   */
  private void transform(double a,double d,double e, double f)
  {
    // Builds a new curve Vector and installs it only after every segment is converted. An abort or
    // exception therefore leaves the original curves untouched, and the fallback at the end
    // transforms the original geometry.
    try
    {
      Vector c;
      // Negative factors always take the fallback; the rebuild below copies each direction value
      // unchanged.
      if (a < 0 || d < 0) throw new AbortException(this);
      // Clears the cached bounds before the curve list is replaced.
      invalidateBoundsMethod.invoke(this);
      {
        Vector old = (Vector) curvesField.get(this);
        int size = old.size();
        c = new Vector(size);
        boolean added = false;
        // End point of the previous rebuilt segment; it is meaningful only once added is true.
        double lastX = -1;
        double lastY = -1;

        for(int i=0; i < size; i++)
        {
          Object curve = old.get(i);
          double x1;
          double y1;

          if (o0Class.isInstance(curve))
          {
            // Each coordinate maps as x*a + e and y*d + f; an Order0 is a single point.
            x1 = ((Number) xFields[0].get(curve)).doubleValue()*a + e;
            y1 = ((Number) yFields[0].get(curve)).doubleValue()*d+ f;
            curve = order0Constructor.newInstance(new Object[] {new Double(x1), new Double(y1)});
          }
          else if (o1Class.isInstance(curve))
          {
            // Example with a=0.8, d=0.8, e=5, f=0: a segment from (10, 20) to (30, 40) becomes
            // (13, 16) to (29, 32).
            double x0 = ((Number) xFields[1].get(curve)).doubleValue()*a + e;
            x1 = ((Number) xFields[2].get(curve)).doubleValue()*a + e;
            double y0 = ((Number) yFields[1].get(curve)).doubleValue()*d+ f;
            y1 = ((Number) yFields[2].get(curve)).doubleValue()*d+ f;
            Integer dir = (Integer) directionField.get(curve);
            // If an Order1 starts within 1e-6 of the previous segment's end in both coordinates,
            // the fast path aborts and the whole area goes through Area.transform instead.
            if (added && Math.abs(lastX - x0) < 1e-6 && Math.abs(lastY - y0) < 1e-6) throw new AbortException(this);
            curve = order1Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(x1), new Double(y1), dir});
          }
          else if (o2Class.isInstance(curve))
          {
            double x0 = ((Number) xFields[3].get(curve)).doubleValue()*a + e;
            double cx0= ((Number) xFields[4].get(curve)).doubleValue()*a + e;
            x1 = ((Number) xFields[5].get(curve)).doubleValue()*a + e;
            double y0 = ((Number) yFields[3].get(curve)).doubleValue()*d + f;
            double cy0= ((Number) yFields[4].get(curve)).doubleValue()*d + f;
            y1 = ((Number) yFields[5].get(curve)).doubleValue()*d + f;
            Integer dir = (Integer) directionField.get(curve);

            // Constructor arguments follow start, control, end and then direction, matching the
            // order read above.
            curve = order2Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(cx0), new Double(cy0), new Double(x1), new Double(y1), dir});
          }
          else if (o3Class.isInstance(curve))
          {
            double x0 = ((Number) xFields[6].get(curve)).doubleValue()*a + e;
            double cx0 = ((Number) xFields[7].get(curve)).doubleValue()*a + e;
            double cx1 = ((Number) xFields[8].get(curve)).doubleValue()*a + e;
            x1 = ((Number) xFields[9].get(curve)).doubleValue()*a + e;
            double y0 = ((Number) yFields[6].get(curve)).doubleValue()*d + f;
            double cy0 = ((Number) yFields[7].get(curve)).doubleValue()*d + f;
            double cy1 = ((Number) yFields[8].get(curve)).doubleValue()*d + f;
            y1 = ((Number) yFields[9].get(curve)).doubleValue()*d + f;
            Integer dir = (Integer) directionField.get(curve);

            curve = order3Constructor.newInstance(new Object[] {new Double(x0), new Double(y0), new Double(cx0), new Double(cy0), new Double(cx1), new Double(cy1), new Double(x1), new Double(y1), dir});
          }
          else
          {
            // Any other curve class ends the fast path; the exception is reported once and the
            // fallback runs.
            throw new RuntimeException("Unrecognized curve type: "+curve.getClass().getName());
          }
          c.add(curve);
          // Remembers this segment's end for the Order1 check on the next segment.
          lastX = x1;
          lastY = y1;
          added = true;
        }

        // Installs the new list only after the loop has converted every segment.
        curvesField.set(this, c);
      }
      return;
    } catch(Exception ex)
    {
      // AbortException is an expected exit, so only other failures go to ErrorManager.printOnce.
      if (!(ex instanceof AbortException))
      {
        ErrorManager.printOnce(ex);
      }
    }
    // Reached only after a failure; the matrix has zero shear, so Area applies the same mapping
    // x*a + e, y*d + f.
    super.transform(new AffineTransform(a, 0, 0, d, e, f));
  }
}
