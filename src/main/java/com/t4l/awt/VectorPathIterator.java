/*
 * Copies the segments of a PathIterator or Shape into a list of entries, each a segment type plus
 * six double coordinates. It then replays them as a PathIterator whose cursor ctr can be reset,
 * moved or bypassed by reading segments by index. Segments can be appended or overwritten, and the
 * copy constructor and clone deep-copy every entry with the cursor back at the start.
 */
package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Vector;

public class VectorPathIterator implements PathIterator
{
  /**
   * One stored segment: t is the PathIterator segment type and d holds its coordinates.
   */
  class Entry
  {
    int t;
    double[] d;

    public Entry (int t, double[] d)
    {
      this.t = t;
      assign(d);
    }
    public void assign(double[] d)
    {
      // The array length is fixed by the first assign; a later, longer array throws
      // ArrayIndexOutOfBoundsException, and a shorter one overwrites only its leading values.
      if (this.d == null) this.d = new double[d.length];
      System.arraycopy(d, 0, this.d, 0, d.length);
    }
    public Entry(Entry e)
    {
      t = e.t;
      assign(e.d);
    }
    public Object clone()
    {
      return new Entry(this);
    }
  }
  Vector data = new Vector();
  public Object clone()
  {
    return new VectorPathIterator(this);
  }
  public VectorPathIterator (VectorPathIterator v)
  {
    for (int a = 0; a < v.data.size(); a++)
    {
      data.add(((Entry) v.data.get(a)).clone());
    }
    // Entries are cloned, so edits to either iterator leave the other alone; the cursor starts at
    // 0 whatever the position of v was.
    windingRule = v.windingRule;
    ctr = 0;
  }
  public VectorPathIterator (Shape s)
  {
    this (s, null);
  }
  public VectorPathIterator (Shape s, AffineTransform at)
  {
    this(s.getPathIterator(at));
  }
  public VectorPathIterator ()
  {
  }
  public VectorPathIterator (Shape s, AffineTransform at, double flatness)
  {
    this(s.getPathIterator(at, flatness));
  }
  public VectorPathIterator (PathIterator pi)
  {
    this();

    // Drains pi to the end; all six coordinates are kept even for segment types that use fewer.
    windingRule = pi.getWindingRule();

    while (pi.isDone() == false)
    {
      double[] pt = new double[6];
      int type = pi.currentSegment(pt);
      data.add(new Entry (type, pt));
      pi.next();
    }
  }
  public void add(int t, double[] d)
  {
    data.add (new Entry (t, d));
  }
  public void setSegment (int i, double[] d)
  {
    Entry e = (Entry) data.get(i);
    e.assign(d);
  }
  public void setSegment (int i, float[] f)
  {
    // Requires at least six values in f; the coordinates are widened to double.
    double[] d = {f[0], f[1], f[2], f[3], f[4], f[5]};
    setSegment(i, d);
  }
  public void add(int t, float[] f)
  {
    double[] d = {f[0], f[1], f[2], f[3], f[4], f[5]};
    add(t, d);
  }
  int ctr = 0;
  /**
   * Even-odd unless a source iterator or setWindowRule sets another rule.
   */
  int windingRule = WIND_EVEN_ODD;

  public void reset ()
  {
    ctr = 0;
  }

  public boolean isDone()
  {
    // Done once the cursor equals the entry count, so an empty iterator is done at once; reading a
    // segment at or past the end throws from Vector.get.
    if (ctr == data.size())
    {
      return true;
    }
    return false;
  }

  public void next ()
  {
    ctr++;
  }

  public int currentSegment (double[] d)
  {
    return (getSegment (ctr, d));
  }

  public int getSegment (int i, double[] d)
  {
    Entry e = (Entry) data.get(i);
    // Requires d to hold at least six values.
    d[0] = e.d[0];
    d[1] = e.d[1];
    d[2] = e.d[2];
    d[3] = e.d[3];
    d[4] = e.d[4];
    d[5] = e.d[5];
    return e.t;
  }

  public int getSegment (int i, float[] f)
  {
    Entry e = (Entry) data.get(i);
    f[0] = (float) e.d[0];
    f[1] = (float) e.d[1];
    f[2] = (float) e.d[2];
    f[3] = (float) e.d[3];
    f[4] = (float) e.d[4];
    f[5] = (float) e.d[5];
    return e.t;
  }

  public int currentSegment (float[] f)
  {
    return (getSegment (ctr, f));
  }

  public int getWindingRule()
  {
    return windingRule;
  }

  public boolean setWindowRule(int i)
  {
    // Returns whether the rule changed.
    if (i == windingRule)
    {
      return false;
    }
    windingRule = i;
    return true;
  }

  public int getSize()
  {
    return data.size();
  }
  public boolean setPosition(int i)
  {
    // Only indices of existing entries are accepted, so this cannot move the cursor to the done
    // state; it returns false when the cursor is already at i.
    if (i < 0)
    {
      throw new IllegalArgumentException ("Illegal attempt to set the position to a value less than zero. (" + i + ")");
    }
    if (i >= data.size())
    {
      throw new IllegalArgumentException ("Illegal attempt to set the position to a value greater than the number of entries.  ( i = " + i + " getSize() = " + data.size() + ")");
    }

    if (ctr == i)
    {
      return false;
    }
    ctr = i;
    return true;

  }
  public float[] getSegment(int i)
  {
    Entry e = (Entry) data.get(i);
    float[] f = new float[6];
    f[0] = (float) e.d[0];
    f[1] = (float) e.d[1];
    f[2] = (float) e.d[2];
    f[3] = (float) e.d[3];
    f[4] = (float) e.d[4];
    f[5] = (float) e.d[5];
    return f;
  }
  public int getSegmentType(int i)
  {
    Entry e = (Entry) data.get(i);
    return e.t;
  }
}
