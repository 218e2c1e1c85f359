package com.t4l.awt;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 *  An internal class for the GradientCloset.  Keeps the essential information
 * for gradients that should match.
 */
class GradientClosetKey
{
  /**
   * Make it from the given arguments.
   */
	public GradientClosetKey(int x, int y, int w, int h, Object key)
	{
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    // Held weakly so a key does not keep its object alive.
    this.ref = new WeakReference(key);
	}

  int x,y,w,h;
  Reference ref;

  /**
   * Lists the position and dimensions.
   */
  public String toString()
  {
    return ""+x+" "+y+" "+w+" "+h;
  }
  /**
   * Equals others that have the same dimensions and refer to the same object.
   */
  public boolean equals(Object obj2)
  {
    if (!(obj2 instanceof GradientClosetKey)) return false;
    GradientClosetKey d2 = (GradientClosetKey) obj2;
    if (!(d2.w == w && d2.h == h && d2.x == x && d2.y == y)) return false;
    if (obj2 == this) return true;
    {
      Object o1 = ref.get();
      Object o2 = d2.ref.get();
      // Once either object is collected, distinct keys never match again.
      if (o1 == null || o2 == null) return false;
      if (o1.equals(o2)) return true;
    }
    return false;
  }

  public int hashCode()
  {
    // Uses only w and h, which equal keys share; 10x20 and 20x10 both hash to 200.
    return w*h;
  }


}
