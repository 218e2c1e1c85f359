package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.HasVectorizer;
import com.t4l.awt.Joint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PolygonVectorizer;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.awt.Vectorizer;
import com.t4l.error.ErrorManager;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * Stores a shape internally as arrays of float points and joints.
 * A Vectorizer can be attached to auto-update the shape.
 * The shape caches both its outline and its stroked outline
 * for quick access. A variety of fill and stroke options exist.
 */

public class VisualShape extends VisualMember implements HasOptionalFill, HasStroke,
                                           HasVectorizer, Flippable, Serializable {
  /**
   * Determines if two shapes have the same point info.
   * Names of paths, position, dimensions, skews, etc.
   * are not part of the equality test.
   */
  public static boolean shapeEquals(VisualShape s1,
                                    VisualShape s2) {
    if(s1.getPathCount() != s2.getPathCount()) return false;
    for(int a=0; a<s1.getPathCount(); a++) {
      if(s1.getPointCount(a) != s2.getPointCount(a)) return false;
      for(int b=0; b<s1.xpoints[a].length; b++) {
        if(Math.abs(s1.xpoints[a][b]-s2.xpoints[a][b]) > .0001) return false;
        if(Math.abs(s1.ypoints[a][b]-s2.ypoints[a][b]) > .0001) return false;
        if(! s1.joints[a][b].equals(s2.joints[a][b])) return false;
      }
    }
    return true;
  }
  /** Used to hold an instance of a <code>Vectorizer</code> for live auto-updating. */
  public static String VECTORIZER_KEY = "vectorizer";
  /**
   * Transient key that is <b>true</b> while the outline of this shape
   * is taken from its <code>Vectorizer</code>.
   */
  public static String VECTORIZER_IN_USE_KEY = "vectorizer in use";
  /** The key that stores the shape's fill paint. */
  public static String FILL_KEY = "fill";
  /** The key that stores the paint for the stroke of this shape. */
  public static String STROKE_FILL_KEY = "stroke fill";
  /** The key that stores the stroke used for stroking the outline of this shape. */
  public static String STROKE_KEY = "stroke";
  /** The key that determines of the fill is active. */
  public static String FILL_ACTIVE_KEY = "fill active";
  /** The key that determines if the stroke is active. */
  public static String STROKE_ACTIVE_KEY = "stroke active";
  private static final String FINISHED_KEY = "finished";
  // transients
  /** A transient cache of the shape represented by this shape. */
  protected transient GeneralPath cachedShape = null;
  /** A transient cache of the stroked version of this shape. */
  protected transient GeneralPath cachedStrokeShape = null;
  /** A transient cache of the stroked version of this shape subjected to the transform. */
  protected transient GeneralPath cachedTransformedStrokeShape = null;

  /** Cached intersection of the outline with the clipping. */
  protected transient Area clippedShape = null;
  /** Cached intersection of the transformed stroke with the clipping. */
  protected transient Area clippedStrokeShape = null;
  /**
   * Holds the part of the outline of this shape that is
   * not covered by the clipping.  It is reset together
   * with the <code>cachedShape</code> variable.
   */
  protected transient Area unclippedShape = null;

  // Variables that contain the built-in shape information
  // These variables need to be acted upon when extending this class.
  /** Whether each path is closed. */
  protected boolean[] closed = new boolean[0];
  /** The x and y coordinates of the points, one array per path. */
  protected float xpoints[][] = new float[0][0];
  protected float ypoints[][] = new float[0][0];
  /** The joints that correspond to the points. */
  protected Joint joints[][] = new Joint[0][0];

/** A Shape used to calculate temporary hit information. */
private static VisualShape hitScratch = new VisualShape(new Line2D.Double(0,0,100,100),false);

private Point2D p;

/**
 * Scans a shape for the part closest to the given point.
 * Return of [a,b] indicates path a, point b. Not necessarily,
 * exact, and takes into account joints.
 */
public int[] getHitInfo(Point2D p) {
  double pX = p.getX();
  double pY = p.getY();

  float[] f = new float[6];
  double oldX = 0;
  double oldY = 0;

  double minError = Double.MAX_VALUE;
  Line2D l = new Line2D.Double();

  int[] hitInfo = (int[]) null;
  Point2D scratchPoint = new Point2D.Double();

  // Every consecutive pair of points is scored. The modulo wraps the last point back to the first
  // even on open paths. Returns null when there are no points.
  for(int path = 0; path<getPathCount(); path++) {
    for(int point = 0; point<getPointCount(path); point++) {
      try {
        int nextPoint = (point+1)%getPointCount(path);
        // hitScratch is one static shape shared by every instance. Its two points and joints are
        // overwritten each iteration to build the single segment being measured.
        hitScratch.setPoint(0,0,getPoint(point,path,scratchPoint));
        hitScratch.setPoint(1,0,getPoint(nextPoint,path,scratchPoint));
        hitScratch.setJoint(0,0,getJoint(point,path));
        hitScratch.setJoint(1,0,getJoint(nextPoint,path));
      } catch(NoninvertibleTransformException  e) {
         throw new RuntimeException(e.getMessage());
      }
      Shape s = hitScratch.getOutline();
      // The segment is flattened with flatness 0.1 and scored by squared distance to each line
      // piece. oldX and oldY hold the previous piece's end point.
      PathIterator i = s.getPathIterator(null, .1);
      while(!i.isDone()) {
        int k = i.currentSegment(f);
        if(k == PathIterator.SEG_LINETO) {
          l.setLine(oldX, oldY, f[0], f[1]);
          double error = l.ptSegDistSq(pX, pY);
          if((error < minError)) {
            hitInfo = new int[] {path, point};
            minError = error;
          }
        }
        oldX = f[0];
        oldY = f[1];
        i.next();
      }

    }
  }
  return hitInfo;
}
/**
 * Outputs the XML, setting the transient vectorizer to <code>null</code>
 * unless it is a <code>SimpleVectorizer</code>.
 */
public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm) {
  // The outline is refreshed first so the "shape" value written to XML matches the current points.
  getMemberOutline();
  // Only a SimpleVectorizer is kept for output. Any other vectorizer is cleared before writing.
  if(!(getVectorizer() instanceof SimpleVectorizer))
    setTransientValue(VECTORIZER_KEY,null);
  super.outputXML(out, offset, rm);
}
/** Loads a shape from XML. */
public VisualShape(XMLTag tag, Hashtable resources, Cancellable c) {
  super();
  // Cancellation is checked before loading and again after, so a cancelled load never returns a
  // shape.
  if((c != null) && (c.isCancelled())) throw new UserCancelledException();
  loadKeys(tag, resources);
  boolean wasLocked = isLocked();
  setLocked(false);
  Object obj = getValue("shape");
  InputStream in = null;
  if(obj instanceof URL) {
    try {
      String s = new String(MiscIO.download((URL)obj, null));
      setShape(MiscAWT.inputShape(s), true);
    } catch(Exception e) {
      ErrorManager.println(e);
      try { in.close(); } catch(Exception e2) { }
    }
  } else {
    String s = (String)getTransientValue("shadow image path");
    setShape((Shape)getValue("shape"), true);
    if(s != null) setTransientValue("shadow image path", s); // restore the value after setShape
  }
  // The stored transform is baked into the points, then the transform is reset to identity.
  transform(getTransform());
  setTransform(new AffineTransform());
  finish(false);
  setLocked(wasLocked);
  if((c != null) && (c.isCancelled())) throw new UserCancelledException();
}
/**
 * Retuns <b>true</b> if <b>p</b> is contained within
 * this <code>VisualShape</code>, visible or part of the stroke.
 */
public boolean contains(Point2D p) {
  // The clip is tested first. The fill is tested against the transformed outline. The stroke is
  // cached untransformed, so the point is mapped back through the inverse transform before testing
  // it.
  if(!isVisible()) return false;
  Shape clipping = getClipping();
  if(clipping != null) {
    if(!clipping.contains(p)) return false;
  }
  Shape fillArea;
  if(isFillVisible()) {
    fillArea = getOutline();
    boolean b = fillArea.contains(p);
    if(b) return true;
  }
  Shape strokeArea;
  if(isStrokeVisible()) {
    strokeArea = getStrokedShape();
    try {
      AffineTransform t = getTransform().createInverse();
      p = t.transform(p, null);
    } catch(NoninvertibleTransformException e) {
      throw(new RuntimeException("The transformation of a shape must be invertible."));
    }
    if(strokeArea.contains(p)) return true;
  }
  return false;
}
/**
 * Checks to see if the <b>Rectangle</b> intersects either
 * the fill or the stroke (if both are visible), including the factor
 * of the clipping if it isn't <code>null</code>.
 */
public boolean intersects(Rectangle2D r) {
  Shape clipping = getClipping();
  if(isFillVisible()) {
    if(clipping == null) {
      if(getOutline().intersects(r)) return true;
    } else {
      if(clippedShape == null) {
        clippedShape = new Area(clipping);
        Area o = new Area(getOutline());
        clippedShape.intersect(o);
      }
      if(clippedShape.intersects(r)) return true;
    }
  }
  // The stroke is also tested when the fill is invisible, so an unfilled shape can still be hit by
  // its stroke area. The clipped areas are cached until clearCachedInfo.
  if(isStrokeVisible() || !isFillVisible()) {
    Shape s = getStrokedShape();
    AffineTransform t = getTransform();
    s = t.createTransformedShape(s);
    if(clipping == null) {
      return s.intersects(r);
    } else {
      if(clippedStrokeShape == null) {
        clippedStrokeShape = new Area(clipping);
        Area o = new Area(s);
        clippedStrokeShape.intersect(o);
      }
      if(clippedStrokeShape.intersects(r)) return true;
    }
  }
  return false;
}
/**
 * If this shape has a clipping set on it, this method returns
 * the <code>Area</code> within the outline which is <i>not</i>
 * part of the clipping.  If there is no clipping, this method
 * returns <code>null</code>.
 */
public synchronized Area getUnclippedShape() {
  Shape clipping = getClipping();
  if(clipping == null) return null;
  // unclippedShape is computed once per cache generation. A copy is returned so callers cannot
  // alter the cache.
  if(unclippedShape == null) {
    unclippedShape = new Area(getOutline());
    unclippedShape.subtract(new Area(clipping));
  }
  return new Area(unclippedShape);
}
public void setClipping(Shape shape) {
  clearCachedInfo();
  super.setClipping(shape);
}
/** Returns <b>true</b> if the path's stroke is visible (non-transparent, at least). */
public boolean isStrokeVisible() {
  if(!isStrokeActive()) return false;
  Paint p = getStrokePaint();
  if(p == null) return false;
  Color[] colors = (Color[]) null;
  if(p instanceof Color) {
    if(((Color)p).getAlpha() == 0) return false;
  } else if(p instanceof com.sun.glf.goodies.GradientPaintExt) {
    colors = ((com.sun.glf.goodies.GradientPaintExt)p).getColors();
  } else if(p instanceof com.sun.glf.goodies.RadialGradientPaintExt) {
    colors = ((com.sun.glf.goodies.RadialGradientPaintExt)p).getColors();
  } else if(p instanceof com.t4l.awt.CircularGradientPaintExt) {
    colors = ((com.t4l.awt.CircularGradientPaintExt)p).getColors();
  } else if(p instanceof com.t4l.awt.AngularGradientPaint) {
    colors = ((com.t4l.awt.AngularGradientPaint)p).getColors();
  }
  // A gradient counts as invisible only if every colour has alpha 0. Paint types not listed here
  // always count as visible.
  if(colors != null) {
    boolean invisible = true;
    for(int a=0; a<colors.length; a++) {
      if(colors[a].getAlpha() > 0) invisible = false;
    }
    return !invisible;
  }
  return true;
}
/** Returns <b>true</b> if the path's fill is visible (non-transparent, at least). */
public boolean isFillVisible() {
  if(!isFillActive()) return false;
  Paint p = getFill();
  if(p == null) return false;
  Color[] colors = (Color[]) null;
  if(p instanceof Color) {
    if(((Color)p).getAlpha() == 0) return false;
  } else if(p instanceof com.sun.glf.goodies.GradientPaintExt) {
    colors = ((com.sun.glf.goodies.GradientPaintExt)p).getColors();
  } else if(p instanceof com.sun.glf.goodies.RadialGradientPaintExt) {
    colors = ((com.sun.glf.goodies.RadialGradientPaintExt)p).getColors();
  } else if(p instanceof com.t4l.awt.CircularGradientPaintExt) {
    colors = ((com.t4l.awt.CircularGradientPaintExt)p).getColors();
  } else if(p instanceof com.t4l.awt.AngularGradientPaint) {
    colors = ((com.t4l.awt.AngularGradientPaint)p).getColors();
  }
  if(colors != null) {
    boolean invisible = true;
    for(int a=0; a<colors.length; a++) {
      if(colors[a].getAlpha() > 0) invisible = false;
    }
    return !invisible;
  }
  return true;
}
/** Returns the XML object type of shapes. */
public String getXMLObjectType() {
  return "shape";
}
/** Determines if this Polygon has the same specs as another object. */
public boolean equals(Object obj) {
  if(!(obj instanceof VisualShape)) return false;
  if(obj == this) return true;
  if(!super.equals(obj)) return false;
  VisualShape v = (VisualShape) obj;
  if(isFillActive() != v.isFillActive()) return false;
  if(xpoints.length != v.xpoints.length) return false;
  for(int a=0; a<xpoints.length; a++) {
    if(xpoints[a].length != v.xpoints[a].length) return false;
    if(closed[a] != v.closed[a]) return false;
    for(int b=0; b<xpoints[a].length; b++) {
      if(Math.abs(xpoints[a][b]-v.xpoints[a][b]) > .001) return false;
      if(Math.abs(ypoints[a][b]-v.ypoints[a][b]) > .001) return false;
      if(!joints[a][b].equals(v.joints[a][b])) return false;
    }
  }
  if(!com.t4l.awt.MiscAWT.equals(getStroke(),v.getStroke())) return false;
  if(!com.t4l.awt.MiscAWT.equals(getFill(),v.getFill())) return false;
  if(!com.t4l.awt.MiscAWT.equals(getStrokePaint(),v.getStrokePaint())) return false;
  return true;
}

/** Returns <b>true</b> if the indicated path is closed. */
public synchronized boolean isPathClosed(int path) {
  return closed[path];
}

/** Invalidates any transient calculated information. */
protected synchronized void clearCachedInfo() {
  cachedShape = null;
  cachedStrokeShape = null;
  cachedTransformedStrokeShape = null;
  needsToCache = true;
  invalidateShadow();
  clippedShape = null;
  unclippedShape = null;
  clippedStrokeShape = null;
}

/** Copies transient information from <b>s</b> to this object. */
protected synchronized void cloneCachedInfo(VisualShape s) {
  // Each cache is cloned so later edits to one shape do not reach the other's cached paths.
  if(s.cachedShape == null) cachedShape = null;
  else cachedShape = (GeneralPath) s.cachedShape.clone();
  if(s.cachedStrokeShape == null) cachedStrokeShape = null;
  else cachedStrokeShape = (GeneralPath) s.cachedStrokeShape.clone();
  if(s.cachedTransformedStrokeShape == null) cachedTransformedStrokeShape = null;
  else cachedTransformedStrokeShape = (GeneralPath) s.cachedTransformedStrokeShape.clone();
  if(s.clippedShape == null) clippedShape = null;
  else clippedShape = (Area) s.clippedShape.clone();
  if(s.unclippedShape == null) unclippedShape = null;
  else unclippedShape = (Area) s.unclippedShape.clone();
  if(s.clippedStrokeShape == null) clippedStrokeShape = null;
  else clippedStrokeShape = (Area) s.clippedStrokeShape.clone();
  this.needsToCache = s.needsToCache;
}

/** Sets the closed state of a particular path. */
public synchronized void setPathClosed(int path,boolean b) {
  if(closed[path] == b) return;
  if(isLocked()) return;
  closed[path] = b;
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
}

/** Copies the data of another <code>VisualShape</code> into this one. */
public synchronized void assign(Object c) {
  if(c instanceof VisualShape) {
    super.assignMember((VisualMember)c,false);
    VisualShape v = (VisualShape) c;
    cloneCachedInfo(v);
    // Deep-copies each path's arrays so the two shapes share no point data. Joint objects
    // themselves are shared.
    xpoints = new float[v.xpoints.length][];
    ypoints = new float[v.ypoints.length][];
    joints = new Joint[v.joints.length][];
    closed = new boolean[v.closed.length];
    for(int a=0; a<v.xpoints.length; a++) {
      closed[a] = v.closed[a];
      xpoints[a] = new float[v.xpoints[a].length];
      System.arraycopy(v.xpoints[a],0,xpoints[a],0,v.xpoints[a].length);
      ypoints[a] = new float[v.ypoints[a].length];
      System.arraycopy(v.ypoints[a],0,ypoints[a],0,v.ypoints[a].length);
      joints[a] = new Joint[v.joints[a].length];
      System.arraycopy(v.joints[a],0,joints[a],0,v.joints[a].length);
    }
  } else throw(new IllegalArgumentException("Was expecting a VisualShape, instead received a "+c.getClass().getName()));
}
/**
 * Returns <b>true</b> unless the Shape is still being
 * interactively manipulated.
 */
public synchronized boolean isFinished() {
  Boolean b = (Boolean) getTransientValue(FINISHED_KEY);
  if(b == null) return true;
  return b.booleanValue();
}
/**
 * Finishes the process of the Shape being interactively manipulated.
 * This method is called, for instance, upon the mouse release after
 * drawing a shape on the canvas.
 */
public synchronized void finish(boolean collapse) {
  setTransientValue(FINISHED_KEY, Boolean.TRUE);
  if(collapse) collapse();
  setValue("visible", Boolean.TRUE,true);
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE,true);
}
/** Removes a point from the shape. */
public synchronized void deletePoint(int point,int path) {
  if(isLocked()) return;
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
  float[] x = xpoints[path];
  float[] y = ypoints[path];
  Joint[] j = joints[path];
  float[] newX = new float[x.length-1];
  float[] newY = new float[y.length-1];
  Joint[] newJ = new Joint[j.length-1];
  try {
      // The second copy takes the points after the removed index. For 5 points and point 2,
      // indices 0–1 and 3–4 are copied.
      System.arraycopy(x,0,newX,0,point);
      System.arraycopy(x,point+1,newX,point,newX.length-point);
      System.arraycopy(y,0,newY,0,point);
      System.arraycopy(y,point+1,newY,point,newY.length-point);
      System.arraycopy(j,0,newJ,0,point);
      System.arraycopy(j,point+1,newJ,point,newJ.length-point);
  } catch(ArrayIndexOutOfBoundsException e ) {
     System.err.println("Working with point index: "+point+" on path index: "+path+"\n"+
                        "Existing number of points on path "+path+" = "+xpoints[path].length);
    throw e;
  }
  xpoints[path] = newX;
  ypoints[path] = newY;
  joints[path] = newJ;
}
/** Removes a path from the Shape. */
public synchronized void deletePath(int path) {
  if(isLocked()) return;
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
  // Paths after the removed index shift down by one.
  float[][] newX = new float[xpoints.length-1][];
  float[][] newY = new float[ypoints.length-1][];
  Joint[][] newJ = new Joint[joints.length-1][];
  System.arraycopy(xpoints,0,newX,0,path);
  System.arraycopy(xpoints,path+1,newX,path,newX.length-path);
  System.arraycopy(ypoints,0,newY,0,path);
  System.arraycopy(ypoints,path+1,newY,path,newY.length-path);
  System.arraycopy(joints,0,newJ,0,path);
  System.arraycopy(joints,path+1,newJ,path,newJ.length-path);
  boolean[] newC = new boolean[closed.length-1];
  System.arraycopy(closed,0,newC,0,path);
  System.arraycopy(closed,path+1,newC,path,newC.length-path);
  xpoints = newX;
  ypoints = newY;
  joints = newJ;
  closed = newC;
}
/** Adds a path to the Shape. */
public synchronized void addPath() {
  if(isLocked()) return;
  float[][] newX = new float[xpoints.length+1][];
  float[][] newY = new float[ypoints.length+1][];
  Joint[][] newJ = new Joint[joints.length+1][];
  boolean[] newC = new boolean[closed.length+1];
  System.arraycopy(xpoints,0,newX,0,xpoints.length);
  System.arraycopy(ypoints,0,newY,0,ypoints.length);
  System.arraycopy(joints,0,newJ,0,joints.length);
  System.arraycopy(closed,0,newC,0,closed.length);
  newX[newX.length-1] = new float[0];
  newY[newY.length-1] = new float[0];
  newJ[newJ.length-1] = new Joint[0];
  newC[newC.length-1] = false;
  xpoints = newX;
  ypoints = newY;
  joints = newJ;
  closed = newC;
}
/** Adds the float point to the end of the specified point list. */
public synchronized int addPoint(int path,float x,float y) {
  int index = xpoints[path].length;
  addPoint(path,index,x,y,false);
  return index;
}
/** Adds the float point at the specified index in the specified point list. */
public synchronized void addPoint(int path,int index,float x,float y,boolean adjustNeighbors) {
  if(isLocked()) return;
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
  Joint newJoint = new Joint();
  // The curve fit runs only when adjustNeighbors is set and the path is closed or the index has a
  // point before it. Left and right wrap with modulo, so inserting at 0 on a closed path uses the
  // last point as its left neighbour.
  if((adjustNeighbors && closed[path]) ||
    ((adjustNeighbors && index > 0 ) && index <= xpoints[path].length)) {
      // find the best "bezier-able" point based on sampling results
      int left = (index-1+xpoints[path].length)%xpoints[path].length;
      int right = (index+xpoints[path].length)%xpoints[path].length;
      Joint leftJoint = joints[path][left];
      Joint rightJoint = joints[path][right];
      if(!leftJoint.isSharp() || !rightJoint.isSharp()) {
        double x0 = xpoints[path][left];
        double x1 = xpoints[path][right];
        double dx0 = leftJoint.dx2;
        double dx1 = rightJoint.dx1;
        double y0 = ypoints[path][left];
        double y1 = ypoints[path][right];
        double dy0 = leftJoint.dy2;
        double dy1 = rightJoint.dy1;
        // These are the coefficients of the cubic x(t)=xa·t³+xb·t²+xc·t+xd. It passes through x0
        // at t=0 and x1 at t=1, with slope dx0 at the start and dx1 at the end. Points are stored
        // with handles as tangents, so the segment between left and right is this Hermite form.
        double xa = -2*x1+dx1+dx0+2*x0;
        double xb = 3*x1-dx1-2*dx0-3*x0;
        double xc = dx0;
        double xd = x0;
        double ya = -2*y1+dy1+dy0+2*y0;
        double yb = 3*y1-dy1-2*dy0-3*y0;
        double yc = dy0;
        double yd = y0;
        Line2D l = new Line2D.Double();
        double bestT = -1;
        double minError = Double.MAX_VALUE;
        // The curve is sampled as 20 chords, each 0.05 wide in t. The best start t of the chord
        // nearest (x,y) is kept, so bestT is always a multiple of 0.05 between 0 and 0.95.
        for(double t=0; t<=.95; t+=.05) {
          double t2 = t+.05;
          l.setLine(xa*t*t*t+xb*t*t+xc*t+xd,ya*t*t*t+yb*t*t+yc*t+yd,
                      xa*t2*t2*t2+xb*t2*t2+xc*t2+xd,ya*t2*t2*t2+yb*t2*t2+yc*t2+yd);
          double error = l.ptSegDistSq(x,y);
          if(bestT < 0 || error < minError) {
            minError = error;
            bestT = t;
          }
        }
        double midDx = (3*xa*bestT*bestT+2*xb*bestT+xc);
        double midDy = (3*ya*bestT*bestT+2*yb*bestT+yc);
        // The new point's handles are the curve's tangent at bestT, split so its incoming handle
        // is scaled by bestT and its outgoing handle by 1-bestT. For example, with bestT 0.25 and
        // a tangent of (40,0), the handles become (10,0) and (30,0).
        newJoint = new Joint((float)(midDx*bestT), (float)(midDy*bestT), (float)(midDx*(1-bestT)), (float)(midDy*(1-bestT)));
        // The neighbours' facing handles are shortened by the same split factors, so the two new
        // curve pieces follow the old curve. With bestT 0.5, a left dx2 of 10 becomes 5.
        joints[path][left] = new Joint(leftJoint.dx1, leftJoint.dy1, (float)(dx0*bestT), (float)(dy0*bestT));
        joints[path][right] = new Joint((float)(dx1*(1-bestT)), (float)(dy1*(1-bestT)), rightJoint.dx2, rightJoint.dy2);
      }
  }
  float[] newX = new float[xpoints[path].length + 1];
  float[] newY = new float[ypoints[path].length + 1];
  Joint[] newJ = new Joint[joints[path].length + 1];
  if(index != 0){
    System.arraycopy(xpoints[path], 0, newX, 0, index);
    System.arraycopy(ypoints[path], 0, newY, 0, index);
    System.arraycopy(joints[path], 0, newJ, 0, index);
  }
  newX[index] = x; // Add the specified point
  newY[index] = y;
  newJ[index] = newJoint;
  // Points at index and after shift up one to make room, so index may equal the current length to
  // append.
  System.arraycopy(xpoints[path], index, newX, index + 1,
    xpoints[path].length - index);
  System.arraycopy(ypoints[path], index, newY, index + 1,
    ypoints[path].length - index);
  System.arraycopy(joints[path], index, newJ, index + 1,
    joints[path].length - index);
  xpoints[path] = newX;
  ypoints[path] = newY;
  joints[path] = newJ;
}
/** Returns the number of points for the given path. */
public synchronized int getPointCount(int path) {
  // Out-of-range paths are reported with the path count instead of a bare index.
  if (path >= xpoints.length)
    throw new ArrayIndexOutOfBoundsException("Only " + xpoints.length + " paths available; illegal request for path " + path);
  if (path < 0)
    throw new ArrayIndexOutOfBoundsException("Path " + path + " must be non-negative.");
  return xpoints[path].length;
}
/** Returns the number of paths. */
public synchronized int getPathCount() {
  return xpoints.length;
}
/** Returns a point in the array of points. */
public synchronized Point2D getUntransformedPoint(int pointNumber,int pathNumber,Point2D point) {
  if(xpoints.length <= pathNumber) throw new ArrayIndexOutOfBoundsException("Illegal path number: "+pathNumber+".  Only "+xpoints.length+" path[s] exist.");
  if(pathNumber < 0) throw new ArrayIndexOutOfBoundsException("Illegal path number: "+pathNumber+".  Path number must be positive.");
  if(xpoints[pathNumber].length <= pointNumber) throw new ArrayIndexOutOfBoundsException("Illegal point number: "+pointNumber+".  Only "+xpoints[pathNumber].length+" points exist.");
  if(pointNumber < 0) throw new ArrayIndexOutOfBoundsException("Illegal point number: "+pointNumber+".  Point number must be positive.");
  if(point == null) point = new Point2D.Float();
  point.setLocation(xpoints[pathNumber][pointNumber],ypoints[pathNumber][pointNumber]);
  return point;
}
/**
 * Removes various values that have the default value,
 * so they are not written out.  If files are read but the
 * values exist, there are no problems.
 */
public void trimProperties() {
  super.trimProperties();
  // Values equal to their defaults are removed, since the getters return those defaults when the
  // value is missing.
  if(getFill().equals(defaultFill)) setValue(FILL_KEY, null, true);
  if(isFillActive()) setValue(FILL_ACTIVE_KEY, null, true);
  if(isFinished()) setValue(FINISHED_KEY, null, true);
  if(isStrokeActive()) setValue(STROKE_ACTIVE_KEY, null, true);
  if(getStrokePaint().equals(defaultStrokeFill)) setValue(STROKE_FILL_KEY, null, true);
  if(getStroke().equals(defaultStroke)) setValue(STROKE_KEY, null, true);
  if(!isOriginalVectorizerInUse()) setValue(VECTORIZER_IN_USE_KEY, null, true);
  if(getAppliedTransform().isIdentity()) setValue(APPLIED_TRANSFORM_KEY, null, true);
}
/** Serializes object. */
private void writeObject(ObjectOutputStream out) throws IOException {
  // The arrays are written in this order, and readObject must read them in the same order.
  super.writeObjectData(out);
  out.writeObject(xpoints);
  out.writeObject(ypoints);
  out.writeObject(joints);
  out.writeObject(closed);
}
/** Serializes object. */
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
  super.readObjectData(in);
  xpoints = (float[][]) in.readObject();
  ypoints = (float[][]) in.readObject();
  joints = (Joint[][]) in.readObject();
  closed = (boolean[]) in.readObject();
}
/** Determines if a shape's bounds are rectangular.  Rotated shapes are not rectangular. */
public synchronized boolean hasRectangularBounds() {
  AffineTransform appliedTransform = getAppliedTransform();
  double[] d = new double[6];
  appliedTransform.getMatrix(d);
  // getMatrix fills {m00, m10, m01, m11, m02, m12}. d[1] and d[2] are the shear terms, so bounds
  // count as rectangular only when both are below 0.0001.
  if((Math.abs(d[1]) < .0001) && (Math.abs(d[2]) < .0001)) return true;
  return false;
}
/**
 * Returns a copy of the transform that has been applied to this shape
 * since it was created, or an identity transform if there is none.
 */
public AffineTransform getAppliedTransform() {
  AffineTransform t = (AffineTransform) getValue(APPLIED_TRANSFORM_KEY);
  if(t == null) return new AffineTransform();
  return (AffineTransform)t.clone();
}
/** The key with which the transform is stored. */
private static final String APPLIED_TRANSFORM_KEY = "applied transform";
/** Stores the applied transform for the shape. */
private void setAppliedTransform(AffineTransform t) {
  setValue(APPLIED_TRANSFORM_KEY, t);
}
/**
 * Sets the transform for this object.
 * This deals with cached shapes and all of that.
 */
public void setTransform(AffineTransform t) {
  try {
    if(t == null) t = new AffineTransform(); // a safety measure
    // Undoing the current applied transform and then applying t leaves the applied transform equal
    // to t. A null argument acts as identity. Errors are only printed.
    AffineTransform i = getAppliedTransform().createInverse();
    transform(i);
    transform(t);
  } catch(Exception e) {
    e.printStackTrace();
  }
}

public void removeTransform() {
  try {
    // This keeps the shape's transformed width, height and centre but drops rotation and skew. The
    // untransformed bounding box is mapped onto an axis-aligned box of the same measured size
    // around the transformed centre.
    Rectangle2D untransformedBounds = com.t4l.awt.MiscAWT.getBounds(getOutline(), getAppliedTransform().createInverse(), null);
    Point2D oldP1 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY());
    Point2D oldP2 = new Point2D.Double(untransformedBounds.getX()+untransformedBounds.getWidth(), untransformedBounds.getY());
    Point2D oldP3 = new Point2D.Double(untransformedBounds.getX(), untransformedBounds.getY()+untransformedBounds.getHeight());

    AffineTransform t = getAppliedTransform();
    Point2D newP1 = t.transform(oldP1, null);
    Point2D newP2 = t.transform(oldP2, null);
    Point2D newP3 = t.transform(oldP3, null);
    double width = newP1.distance(newP2);
    double height = newP1.distance(newP3);
    Point2D center = new Point2D.Double(untransformedBounds.getCenterX(), untransformedBounds.getCenterY());
    center = t.transform(center, center);
    newP1 = new Point2D.Double(center.getX()-width/2, center.getY()-height/2);
    newP2 = new Point2D.Double(center.getX()+width/2, center.getY()-height/2);
    newP3 = new Point2D.Double(center.getX()-width/2, center.getY()+height/2);
    setTransform(com.t4l.awt.AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3));
  } catch(NoninvertibleTransformException e) {
    e.printStackTrace();
  }
}

public float getRotation() {
  return (float) Math.toDegrees(com.t4l.awt.AffineTransformUtils.getRotationAngle(getAppliedTransform()));
}

/**
 * Transforms the shape, including its fill, stroke paint and clipping.
 * The applied transform is adjusted accordingly.
 */
public synchronized void transform(AffineTransform t) {
  if(t.isIdentity()) return;
  // Paints and clipping are transformed along with the points so gradients and clips stay attached
  // to the shape. An inactive fill or stroke paint is left untouched.
  if(isFillActive() && (getFill() != null)) {
    Paint paint = getFill();
    setFill(transformPaint(paint, t));
  }
  if(isStrokeActive() && (getStrokePaint() != null)) {
    Paint paint = getStrokePaint();
    setStrokePaint(transformPaint(paint, t));
  }
  Shape c = getClipping();
  if(c != null) {
    c = t.createTransformedShape(c);
    setClipping(c, false);
  }
  // The outline is first taken back to untransformed space with the inverse of the current applied
  // transform. The combined transform is then applied to that, so the points always equal the
  // applied transform times the original geometry.
  Shape s = getMemberOutline();
  AffineTransform applied = getAppliedTransform();
  try {
    s = applied.createInverse().createTransformedShape(s);
  } catch(NoninvertibleTransformException e) {
    throw new RuntimeException(e.getMessage());
  }
  // preConcatenate means t acts after the existing applied transform, in canvas coordinates. A
  // zero determinant is refused, because the next call would need its inverse.
  applied.preConcatenate(t);
  if(applied.getDeterminant() == 0) throw new RuntimeException("Illeagal transform trying to be set... go to the corner.");
  s = applied.createTransformedShape(s);
  setShape(s, true, false, true);
  setAppliedTransform(applied);
  // The old cached outline is transformed directly and kept across clearCachedInfo. This avoids
  // rebuilding it, while every other cache is dropped.
  GeneralPath s2 = cachedShape;
  if(cachedShape != null) s2.transform(t);
  clearCachedInfo();
  cachedShape = s2;
}
/** Returns the actual location of a point in the array of points. */
public synchronized Point2D getPoint(
    int pointNumber, int pathNumber, Point2D point) {
  point = getUntransformedPoint(pointNumber, pathNumber, point);
  getTransform().transform(point, point);
  return point;
}
/** Sets a point in the shape. The transform is applied to the input. */
public synchronized void setPoint(
    int pointNumber,int pathNumber,Point2D point) throws NoninvertibleTransformException {
  if (isLocked()) return;
  AffineTransform inverse = getTransform().createInverse();
  if (p == null) p = new Point2D.Double();
  inverse.transform(point, p);
  setUntransformedPoint(pointNumber, pathNumber, p);

}
/** Sets a point in the shape without applying the transform. */
public synchronized void setUntransformedPoint(
    int pointNumber,int pathNumber,Point2D point) {
  if(isLocked()) return;
  // A move below 0.0001 on both axes is ignored, so caches and the vectorizer flag stay as they
  // are.
  if((Math.abs(xpoints[pathNumber][pointNumber]-point.getX()) < .0001) &&
    (Math.abs(ypoints[pathNumber][pointNumber]-point.getY()) < .0001)) return; // minimal change
  // Any direct edit detaches the outline from the vectorizer, so createShape uses the stored
  // points again.
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
  ((xpoints[pathNumber]))[pointNumber] = (float)point.getX();
  ((ypoints[pathNumber]))[pointNumber] = (float)point.getY();
}
/** Sets a Joint of a point in the shape. */
public synchronized void setJoint(int pointNumber,int pathNumber,Joint j) {
  if(isLocked()) return;
  if(joints[pathNumber][pointNumber].equals(j)) return; // minimal change
  clearCachedInfo();
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  joints[pathNumber][pointNumber] = j;
}
/** Sets a Joint of a point in the shape. */
public synchronized void setJoint(int pointNumber,int pathNumber,float dx1,float dy1,float dx2,float dy2,int type) {
  if(isLocked()) return;
  if(joints[pathNumber][pointNumber].equals(dx1,dy1,dx2,dy2)) return; // minimal change
  clearCachedInfo();
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  joints[pathNumber][pointNumber] = new Joint(dx1,dy1,dx2,dy2,type);
}
/** Returns a Joint of a point in the shape. */
public synchronized Joint getJoint(int pointNumber,int pathNumber) {
  return joints[pathNumber][pointNumber];
}
/** Returns <b>true</b> if the shape draws the fill. */
public synchronized boolean isFillActive() {
  Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
  if(b == null) return true;
  return b.booleanValue();
}
/** Sets the fill to be active or inactive. */
public synchronized void setFillActive(boolean b) {
  if(isLocked()) return;
  if(b == isFillActive()) return; // minimal change
  setValue(FILL_ACTIVE_KEY, new Boolean(b));
  clearCachedInfo();
}

/**
 * Sets the points, joints and paths of this object from a shape
 * and resets the applied transform.
 */
public synchronized void setShape(Shape shape, boolean collapse) {
  setShape(shape, collapse, true, false);
}
/**
 * private method that offer more control than public method
 * in order to control side effects
 * @param resetTransform   if <b>true</b> the <code>applied transform</code>
 *      is reset to an identity transform and no provision is made to "remember"
 *      the location of the shape, it is simply taken at its coordinates
 * @param considerJoints   if <b>true</b> the algorithm stores the types
 *      of the joints into an array and attempts to apply them again
 *      when the new shape has the same structure
 */
private synchronized void setShape(Shape shape, boolean collapse, boolean resetTransform, boolean considerJoints) {
  if(isLocked()) return;
  if(resetTransform) {
    setValue(APPLIED_TRANSFORM_KEY, null);
  }
  int[][] j = (int[][])null;
  // Joint types are captured before clearCachedInfo and before the arrays are replaced below.
  // After that point the old joints are gone.
  if(considerJoints) {
    j = new int[joints.length][];
    for(int a=0; a<joints.length; a++) {
      j[a] = new int[joints[a].length];
      for(int b=0; b<joints[a].length; b++) {
        j[a][b] = joints[a][b].getType();
    }
    }
  }
  clearCachedInfo();
  if(shape == null) {
    xpoints = new float[0][0];
    ypoints = new float[0][0];
    joints = new Joint[0][0];
    closed = new boolean[0];
    return;
  }
  float[] f = new float[6];
  int k = -1;
  int[] paths = new int[0];
  // First pass: count points per path. A MOVETO starts a path with one point and each
  // LINE/QUAD/CUBIC adds one. CLOSE adds nothing, so closed stays false here; only collapse closes
  // paths.
  PathIterator i = shape.getPathIterator(new AffineTransform());
  while(!i.isDone()) {
    k = i.currentSegment(f);
    if(k == PathIterator.SEG_MOVETO) {
      int[] temp = new int[paths.length+1];
      System.arraycopy(paths,0,temp,0,paths.length);
      paths = temp;
      paths[paths.length-1] = 1;
    } else if(k == PathIterator.SEG_LINETO || k == PathIterator.SEG_QUADTO || k == PathIterator.SEG_CUBICTO) paths[paths.length-1]++;
    i.next();
  }
  xpoints = new float[paths.length][];
  ypoints = new float[paths.length][];
  joints = new Joint[paths.length][];
  closed = new boolean[paths.length];
  for(int a=0; a<paths.length; a++) {
    xpoints[a] = new float[paths[a]];
    ypoints[a] = new float[paths[a]];
    joints[a] = new Joint[paths[a]];
  }
  // Second pass fills the arrays sized by the first. cx and cy track the current pen position,
  // which the quad and cubic handle formulas need.
  i = shape.getPathIterator(new AffineTransform());
  int currentRun = -1;
  float cx = 0, cy=0;
  int currentNode = 0;
  while(!i.isDone()) {
    k = i.currentSegment(f);
    if(k == PathIterator.SEG_MOVETO) {
      currentRun++;
      currentNode = 0;
      xpoints[currentRun][currentNode] = f[0];
      ypoints[currentRun][currentNode] = f[1];
      joints[currentRun][currentNode] = new Joint();
      closed[currentRun] = false;
      cx = f[0];
      cy = f[1];
    } else if(k == PathIterator.SEG_LINETO) {
      currentNode++;
      xpoints[currentRun][currentNode] = f[0];
      ypoints[currentRun][currentNode] = f[1];
      joints[currentRun][currentNode] = new Joint();
      cx = f[0];
      cy = f[1];
    } else if(k == PathIterator.SEG_QUADTO) {
      currentNode++;
      xpoints[currentRun][currentNode] = f[2];
      ypoints[currentRun][currentNode] = f[3];
      // A quadratic's tangent at its ends is twice the vector to the control point. From (0,0)
      // with control (5,0), the previous point's outgoing handle becomes (10,0).
      joints[currentRun][currentNode-1] = new Joint(joints[currentRun][currentNode - 1].dx1,
                                       joints[currentRun][currentNode - 1].dy1,
                                       -2 * cx + 2 * f[0], -2 * cy + 2 * f[1]);
      joints[currentRun][currentNode] =
        new Joint(-2 * f[0] + 2 * f[2], -2 * f[1] + 2 * f[3], 0, 0);
      cx = f[2];
      cy = f[3];
    } else if(k == PathIterator.SEG_CUBICTO) {
      if(joints[currentRun].length == 0) throw new IllegalStateException("Illegal PathIterator sequence: it did not begin with a SEG_MOVETO.");
      currentNode++;
      xpoints[currentRun][currentNode] = f[4];
      ypoints[currentRun][currentNode] = f[5];
      // A cubic's end tangent is three times the vector to the adjacent control point. From (0,0)
      // with first control (10,0), dx2 becomes 30. The end point's incoming handle is 3·(end −
      // second control).
      joints[currentRun][currentNode-1] = new Joint(joints[currentRun][currentNode - 1].dx1,
                                       joints[currentRun][currentNode - 1].dy1,
                                       -3 * cx + 3 * f[0], -3 * cy + 3 * f[1]);
      joints[currentRun][currentNode] =
        new Joint(-3 * f[2] + 3 * f[4], -3 * f[3] + 3 * f[5], 0, 0);
      cx = f[4];
      cy = f[5];
    }
    i.next();
  }
  // Joint types are reapplied only when the path count and every path's point count match the old
  // structure. Otherwise they are dropped. A failing joint is silently left as rebuilt.
  if(considerJoints) {
    if(joints.length == j.length) {
      for(int a=0; a<joints.length; a++) {
        if(joints[a].length == j[a].length) {
          for(int b=0; b<joints[a].length; b++) {
            try {
              joints[a][b] = new Joint(joints[a][b], j[a][b]);
            } catch(Exception e) { }
          }
        }
      }
    }
  }
  if(collapse) collapse();
}

/**
 * Creates a shape that follows the given Vectorizer.
 */
public VisualShape(Vectorizer vectorizer) {
  this(vectorizer.getShape());
  setVectorizer(vectorizer);
  setVisible(!(vectorizer instanceof SimpleVectorizer));
  setTransientValue(FINISHED_KEY, Boolean.FALSE);
}
/** Listens for changes in the Vectorizer. */
class VectorizerListener implements ChangeListener, Serializable {
  /** The key that remembers whether the fill was active before it was turned off. */
  public static final String FILL_WAS_ON = "fill was on before";
  /** Listens for changes to the vectorizer and updates the shape as necessary. */
  public void stateChanged(ChangeEvent e) {
    Vectorizer v = getVectorizer();
    // A polygon vectorizer with fewer than two points turns the fill off. The fill state from
    // before is remembered only the first time, and restored once there are enough points again.
    if((v instanceof PolygonVectorizer) && (v.size() < 2)) {
      if(getTransientValue(FILL_WAS_ON) == null) setTransientValue(FILL_WAS_ON, new Boolean(isFillActive()));
      setFillActive(false);
    } else {
      Boolean b = (Boolean) getTransientValue(FILL_WAS_ON);
      if(b != null) setFillActive(b.booleanValue());
    }
    setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
    clearCachedInfo();
  }
}
/** Listens for changes in the vectorizer. */
ChangeListener vectorizerListener = new VectorizerListener();

/** Returns <b>true</b> if a VisualShape is merely a single line. */
public synchronized boolean isLine() {
  if(xpoints.length != 1) return false;
  if(xpoints[0].length != 2) return false;
  if(joints[0][0].dx2 != 0 || joints[0][0].dy2 != 0 || joints[0][1].dx1 != 0 || joints[0][1].dy1 != 0) return false;
  return true;
}
/**
 * Returns the vectorizer that is applied to this object.
 * A <code>null</code> return value means that there is no
 * vectorizer applied to the object.
 */
public synchronized Vectorizer getVectorizer() {
  Object v = getTransientValue(VECTORIZER_KEY);
  if(v == null) return null;
  if(v instanceof Vectorizer) return (Vectorizer) v;
  // A URL stored under VECTORIZER_KEY is loaded on first access and replaced by the loaded
  // SimpleVectorizer, so later calls skip the download.
  InputStream in;
  try {
    in = ((URL)v).openStream();
    SimpleVectorizer loaded = new SimpleVectorizer(in);
    in.close();
    setTransientValue(VECTORIZER_KEY, loaded);
    return loaded;
  } catch(IOException e) {
    ErrorManager.println(e);
    throw new RuntimeException("The vectorizer could not be loaded.");
  }
}
/**
 * Returns <b>true</b> if the outline of this shape is currently
 * taken from its Vectorizer.
 */
public synchronized boolean isOriginalVectorizerInUse() {
  Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
  if(b == null) return false;
  return b.booleanValue();
}
/**
 * Attaches a Vectorizer to this shape, listens for its changes
 * and takes its shape.
 */
public synchronized void setVectorizer(Vectorizer v) {
  if(isLocked()) return;
  Vectorizer myCurrentVectorizer = getVectorizer();
  // The listener is moved from the old vectorizer to the new one, so only one vectorizer drives
  // this shape.
  if(myCurrentVectorizer != null) myCurrentVectorizer.removeChangeListener(vectorizerListener);
  setTransientValue(VECTORIZER_KEY, v);
  v.addChangeListener(vectorizerListener);
  setShape(v.getShape(),false);
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.TRUE);
}
/**
 * Constructs a new VisualShape from a shape.  If <code>shouldCollapse</code>
 * is <b>true</b>, paths whose first and last points meet are closed.
 */
public VisualShape(Shape shape,boolean shouldCollapse) {
  this();
  setShape(shape, shouldCollapse);
}
/** Standard gray 235. */
static final Paint defaultFill = new Color(235,235,235);
/** The default fill of the stroke, black. */
static final Paint defaultStrokeFill = Color.black;
/** Creates an empty shape. */
public VisualShape() {
  super();
  setFill(defaultFill);
  setStrokePaint(defaultStrokeFill);
}
/** Creates the shape with collapse as <b>false</b>. */
public VisualShape(Shape shape) {
  this(shape,false);
}
/**
* Returns <b>false</b> always.
*/
public boolean canAcceptChild(TreeNode n) {
  return false;
}
/**
* Returns <b>false</b> always.
*/
public boolean getAllowsChildren() {
  return false;
}
/** Sets whether the stroke of this shape is drawn. */
public synchronized void setStrokeActive(boolean b) {
  if(isLocked()) return;
  if(b == isStrokeActive()) return; // minimal change
  setValue(STROKE_ACTIVE_KEY, new Boolean(b));
  clearCachedInfo();
}
/** Returns <b>true</b> if the shape draws the stroke. */
public synchronized boolean isStrokeActive() {
  Boolean b = (Boolean) getValue(STROKE_ACTIVE_KEY);
  if(b == null) return true;
  return b.booleanValue();
}

/** Returns the paint of the stroke. */
public synchronized Paint getStrokePaint() {
  Paint p = (Paint) getValue(STROKE_FILL_KEY);
  if(p == null) return defaultStrokeFill;
  return p;
}
/** Sets the stroke paint to be used for the stroke of this Path. */
public synchronized void setStrokePaint(Paint paint) {
  if(isLocked()) return;
  setValue(STROKE_FILL_KEY, paint);
}
/** The default stroke of a object that is created with no default. */
static final Stroke defaultStroke = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f);
/** Gets the current stroke for the Shape. */
public synchronized Stroke getStroke() {
  Stroke stroke = (Stroke) getValue(STROKE_KEY);
  if(stroke == null) return defaultStroke;
  return stroke;
}
/**
 * Sets the stroke to be used for this Path.
 * The stroke is what defines the style of how the
 * border of the shape is drawn, as well as what
 * contents it has.  You could write a stroke, for instance,
 * that drew text across the shape.
 */
public synchronized void setStroke(Stroke stroke) {
  if(isLocked()) return;
  Stroke currentStroke = getStroke();
  if((currentStroke != null) && currentStroke.equals(stroke)) return; // minimal change
  setValue(STROKE_KEY, stroke);
  clearCachedInfo();
}

/** Flips the shape horizontally within <b>r</b>. */
public synchronized void flipHorizontal(Rectangle2D r) {
  if(isLocked()) return;
  float x = (float) r.getX();
  float w = (float) r.getWidth();
  for(int a=0; a<xpoints.length; a++) {
    for(int b=0; b<xpoints[a].length; b++) {
      float d = xpoints[a][b]-x;
      // Each x is mirrored about the centre of r: x + w − (px − x). With x 0 and w 100, 30 becomes
      // 70.
      xpoints[a][b] = x+w-d;
      joints[a][b] = joints[a][b].flipHorizontal();
    }
  }
  setValue(FILL_KEY, flipPaintHorizontal(getFill(), r));
  setValue(STROKE_FILL_KEY, flipPaintHorizontal(getStrokePaint(), r));
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
}
/** Flips the shape vertically within <b>r</b>. */
public synchronized void flipVertical(Rectangle2D r) {
  if(isLocked()) return;
  float y = (float) r.getY();
  float h = (float) r.getHeight();
  for(int a=0; a<xpoints.length; a++) {
    for(int b=0; b<xpoints[a].length; b++) {
      float d = ypoints[a][b]-y;
      ypoints[a][b] = y+h-d;
      joints[a][b] = joints[a][b].flipVertical();
    }
  }
  setValue(FILL_KEY, flipPaintVertical(getFill(), r));
  setValue(STROKE_FILL_KEY, flipPaintVertical(getStrokePaint(), r));
  setTransientValue(VECTORIZER_IN_USE_KEY, Boolean.FALSE);
  clearCachedInfo();
}

/** Copies the original shape into this one. */
public VisualShape(VisualShape v) {
  super();
  assign(v);
}

public synchronized Object clone() {
  return new VisualShape(this);
}
/**
 * Returns the stroked outline of this shape.
 * @param withTransform <b>true</b> if the stroked outline should
 *    include the transform of this shape.
 */
public synchronized Shape getStrokedShape(boolean withTransform) {
  if(withTransform) return getStrokedShape(getOutline(), withTransform);
  else return getStrokedShape(getMemberOutline(), withTransform);
}
/** Returns the filled shape of the stroke. */
public synchronized Shape getStrokedShape() {
  return getStrokedShape(false);
}
private synchronized Shape getStrokedShape(Shape outline, boolean withTransform) {
  GeneralPath cs;
  if(withTransform) {
    if(cachedTransformedStrokeShape == null) {
      Shape s = getStroke().createStrokedShape(outline);
      if(s instanceof GeneralPath) cachedTransformedStrokeShape = (GeneralPath)s;
      else cachedTransformedStrokeShape = new GeneralPath(s);
    }
    cs = cachedTransformedStrokeShape;
  } else {
    if(cachedStrokeShape == null) {
      Shape s = getStroke().createStrokedShape(outline);
      if(s instanceof GeneralPath) cachedStrokeShape = (GeneralPath)s;
      else cachedStrokeShape = new GeneralPath(s);
    }
    cs = cachedStrokeShape;
  }
  return cs;
}

/** Scratch path used to calculate bounds. */
static GeneralPath extraPath = new GeneralPath();
/** Cached <code>BasicStroke</code> class. */
static Class basicStrokeClass;

static { // creates and serializes one shape when the class is loaded
      // At class load a two-point shape backed by a SimpleVectorizer is built and serialized to a
      // discarded buffer. Any failure is only printed.
      Vectorizer v = new SimpleVectorizer();
      v.addPoint(0,0);
      v.addPoint(100,100);
      VisualShape s = new VisualShape(v);
      try {
        ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream());
        s.writeObject(out);
      } catch(Throwable t) {
        t.printStackTrace();
      }
}

public synchronized Rectangle2D getBounds(boolean applyTransform) {
  AffineTransform transform = null;
  if(applyTransform) transform = getTransform();
  if(isStrokeActive()) {
    Shape stroke = getStrokedShape();
    if(stroke != null) {
      PathIterator i = stroke.getPathIterator(transform, 1.0);
      // extraPath is a shared static scratch path, so it is locked while reset, filled and
      // measured. Curves are flattened with flatness 1.0.
      synchronized(extraPath) {
        extraPath.reset();
        extraPath.append(i,true);
        return extraPath.getBounds2D();
      }
    }
  }
  PathIterator i = getMemberOutline().getPathIterator(transform, 1.0);
  synchronized(extraPath) {
    extraPath.reset();
    extraPath.append(i,true);
    return extraPath.getBounds2D();
  }
}


public synchronized void setFill(Paint p) {
  if(isLocked()) return;
  boolean needsToCacheMyShadow = true;
  // The shadow is rebuilt unless both the old and new fill are opaque, because an opaque-to-opaque
  // change does not change its alpha.
  if(p != null && (getFill() != null) &&
     (p.getTransparency() == Transparency.OPAQUE) &&
     (getFill().getTransparency() == Transparency.OPAQUE)) needsToCacheMyShadow = false;
  setValue(FILL_KEY, p);
  if(needsToCacheMyShadow) {
    needsToCache = true;
    invalidateShadow();
  }
}
public synchronized Paint getFill() {
  Paint p = (Paint) getValue(FILL_KEY);
  if(p == null) return defaultFill;
  return p;
}

/**
 * Moves all points, the vectorizer and the cached shapes
 * by <b>dx</b> and <b>dy</b>.
 */
public synchronized void translateMember(double dx,double dy) {
  if(isLocked()) return;
  // The caches are shifted along with the points so they stay valid without being rebuilt.
  if(cachedShape != null) MiscAWT.translate(cachedShape, dx, dy);
  if(cachedStrokeShape != null) MiscAWT.translate(cachedStrokeShape, dx, dy);
  cachedTransformedStrokeShape = null;
  if(getVectorizer() != null) getVectorizer().translate((float)dx,(float)dy, false);
  if(clippedShape != null) MiscAWT.translate(clippedShape, dx, dy);
  if(clippedStrokeShape != null) MiscAWT.translate(clippedStrokeShape, dx, dy);
  if(unclippedShape != null) MiscAWT.translate(unclippedShape, dx, dy);
  for(int a=0; a<xpoints.length; a++) {
    for(int b=0; b<xpoints[a].length; b++) {
      xpoints[a][b] += dx;
      ypoints[a][b] += dy;
    }
  }
}

/**
 * Shrinks <b>newBounds</b> so that the scaled and stroked shape
 * is not clipped by the canvas.
 */
public Rectangle2D getScalingTransform(Rectangle2D oldBounds, Rectangle2D newBounds) {
  VisualCanvas c = this.getCanvas();
  if(c == null) return newBounds;
  Rectangle2D canvasBounds = c.getBounds();
  if(!isStrokeActive()) return newBounds;
  // proposed height and width
  double x1 = newBounds.getX();
  double y1 = newBounds.getY();
  double x2 = newBounds.getX()+newBounds.getWidth();
  double y2 = newBounds.getY()+newBounds.getHeight();
  AffineTransform myTransform = getTransform();
  Stroke stroke = getStroke();
  GeneralPath originalShape = new GeneralPath();
  originalShape.append(getStrokedShape().getPathIterator(myTransform, .10f), false);
  originalShape.append(getMemberOutline().getPathIterator(myTransform, .10f), false);
  // When the current stroked shape already falls outside the canvas it cannot be fitted, and the
  // proposed bounds are returned unchanged.
  if(!canvasBounds.contains(originalShape.getBounds())) return newBounds; // can't restrain shape within canvas
  GeneralPath original = (GeneralPath) getMemberOutline();
  GeneralPath scratch = new GeneralPath();
  boolean repeat = true;
  while(repeat) {
    newBounds.setRect(x1,y1,x2-x1,y2-y1);
    AffineTransform newTransform = com.t4l.awt.AffineTransformUtils.createTransform(oldBounds, newBounds);
    scratch.reset();
    scratch.append(original, false);
    scratch.transform(newTransform);
    Shape scratch2 = stroke.createStrokedShape(scratch);
    scratch.reset();
    scratch.append(scratch2.getPathIterator(null, .10f), false);
    Rectangle2D scratchRect = scratch.getBounds();
    // Each side is pulled in by 0.5 at a time until the re-stroked, rescaled outline fits the
    // canvas, in the order right, left, top, bottom. Each loop steps one extra time past the
    // fitting value, so x2 is stepped back by 0.5 afterwards.
    repeat = (scratchRect.getX()+scratchRect.getWidth()) > (canvasBounds.getX()+canvasBounds.getWidth());
    x2 -= .5;
  }
  x2 += .5;
  repeat = true;
  while(repeat) {
    newBounds.setRect(x1,y1,x2-x1,y2-y1);
    AffineTransform newTransform = com.t4l.awt.AffineTransformUtils.createTransform(oldBounds, newBounds);
    scratch.reset();
    scratch.append(original, false);
    scratch.transform(newTransform);
    Shape scratch2 = stroke.createStrokedShape(scratch);
    scratch.reset();
    scratch.append(scratch2.getPathIterator(null, .10f), false);
    Rectangle2D scratchRect = scratch.getBounds();
    repeat = (scratchRect.getX()) < (canvasBounds.getX());
    x1 += .5;
  }
  repeat = true;
  while(repeat) {
    newBounds.setRect(x1,y1,x2-x1,y2-y1);
    AffineTransform newTransform = com.t4l.awt.AffineTransformUtils.createTransform(oldBounds, newBounds);
    scratch.reset();
    scratch.append(original, false);
    scratch.transform(newTransform);
    Shape scratch2 = stroke.createStrokedShape(scratch);
    scratch.reset();
    scratch.append(scratch2.getPathIterator(null, .10f), false);
    Rectangle2D scratchRect = scratch.getBounds();
    repeat = scratchRect.getY() < canvasBounds.getY();
    y1 += .5;
  }
  repeat = true;
  while(repeat) {
    newBounds.setRect(x1,y1,x2-x1,y2-y1);
    AffineTransform newTransform = com.t4l.awt.AffineTransformUtils.createTransform(oldBounds, newBounds);
    scratch.reset();
    scratch.append(original, false);
    scratch.transform(newTransform);
    Shape scratch2 = stroke.createStrokedShape(scratch);
    scratch.reset();
    scratch.append(scratch2.getPathIterator(null, .10f), false);
    Rectangle2D scratchRect = scratch.getBounds();
    repeat = (scratchRect.getY()+scratchRect.getHeight()) > (canvasBounds.getY()+canvasBounds.getHeight());
    y2 -= .5;
  }
  x2 += .5;
  return super.getScalingTransform(oldBounds, newBounds);
}
/** Builds the outline from the vectorizer in use or from the stored points. */
protected synchronized GeneralPath createShape() {
  // While the vectorizer is in use, the outline comes from it and not from the stored points.
  Boolean b = (Boolean) getTransientValue(VECTORIZER_IN_USE_KEY);
  if((b != null) && b.booleanValue()) {
    Shape shape = getVectorizer().getShape();
    GeneralPath p = null;
    if(shape instanceof GeneralPath) p = (GeneralPath) shape;
    else p = new GeneralPath(shape);
    return p;
  }
  GeneralPath g = new GeneralPath();
  PathIterator p = new VisualShapePathIterator(this);
  g.append(p,true);
  return g;
}
/**
 * Collapses the nodes as much as possible. In other words,
 * if the first point is approximately equivalent to the last,
 * the last is deleted and the path is closed.
 */
protected synchronized void collapse() {
  Point2D p1 = new Point2D.Float();
  Point2D p2 = new Point2D.Float();
  for(int a=0; a<getPathCount(); a++) {
    getPoint(0,a,p1);
    getPoint(getPointCount(a)-1,a,p2);
    double dx = p1.getX()-p2.getX();
    if(dx < 0) dx = -dx;
    double dy = p1.getY()-p2.getY();
    if(dy < 0) dy = -dy;
    // The first and last points count as the same when both differences are under 0.0001. The
    // merged first point keeps the last point's incoming handle and its own outgoing handle.
    if((dx < .0001) && (dy < .0001)) {
      Joint j1 = getJoint(getPointCount(a)-1, a);
      Joint j2 = getJoint(0,a);
      setJoint(0,a,new Joint(j1.dx1,j1.dy1,j2.dx2,j2.dy2));
      deletePoint(getPointCount(a)-1, a);
      setPathClosed(a,true);
    }
  }
}
/** Returns a shape version of this object. */
public synchronized Shape getMemberOutline() {
  // The outline is rebuilt lazily after clearCachedInfo and also stored under "shape". A copy is
  // returned so the cache stays private.
  if(cachedShape == null) cachedShape = createShape();
  setValue("shape",cachedShape);
  return new GeneralPath(cachedShape);
}
/**
 * Copies the outline of this object into <b>dest</b>.  Dest is
 * reset unless it is <code>null</code>, in which case it is created.
 */
public GeneralPath getMemberOutline(GeneralPath dest) {
  if (dest == null) dest = new GeneralPath();
  else dest.reset();
  if (cachedShape == null) {
    cachedShape = createShape();
  }
  dest.append(cachedShape, true);
  return dest;
}
/** Renders the shape (stroke and fill) to the canvas. */
public synchronized void paintMember(Graphics2D g, boolean destOver) {
  // With destOver the stroke is painted first, so the fill is drawn over its inner half.
  if(destOver) {
    paintMemberStroke(g);
    paintMemberFill(g);
  } else {
    paintMemberFill(g);
    paintMemberStroke(g);
  }
}

private void paintMemberFill(Graphics2D g) {
  if(isFillActive() && !isLine()) {
    Paint fill = getFill();
    Shape shape = this.getMemberOutline();
    g.setPaint(fill);
    g.fill(shape);
  }
}

private void paintMemberStroke(Graphics2D g) {
  Stroke stroke = getStroke();
  if(isStrokeActive() && (stroke != null)) {
    g.setPaint(getStrokePaint());
    Class strokeClass = stroke.getClass();
    Class basicStrokeType = basicStrokeClass;
    // The BasicStroke class object is looked up once and kept in a static field.
    if(basicStrokeType == null) {
      try {
        basicStrokeType = Class.forName("java.awt.BasicStroke");
      } catch(ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
      basicStrokeClass = basicStrokeType;
    }
    // A stroke that is not exactly BasicStroke is drawn by filling its stroked shape. On graphics
    // whose class name contains "SVG" it is passed through with setStroke instead.
    if(!strokeClass.equals(basicStrokeType) && (g.getClass().getName().indexOf("SVG") == -1)) {
      // custom strokes are filled as stroked shapes, except on SVG graphics
      Shape outline = getStrokedShape();
      g.fill(outline);
    } else {
      Shape shape = getMemberOutline();
      g.setStroke(stroke);
      g.draw(shape);
    }
  }
}

/** Exports this object as HTML to a writer. */
public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException {
  super.exportHTML(writer, offset, rm, style, d);
}
/** Caches this object. */
public void cache() {
  if(getFill() instanceof CachingTexturePaint) ((CachingTexturePaint)getFill()).cache();
  super.cache();
}
/** Uncaches this object. */
public void uncache() {
  if(getFill() instanceof CachingTexturePaint) ((CachingTexturePaint)getFill()).uncache();
  super.uncache();
}
}
