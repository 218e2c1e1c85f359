/*
 * Builds a color histogram as an octree. addColor walks each sample down from the root, picks one
 * of eight children by comparing red, green and blue with the node's midpoints, and records the
 * sample at depth maxDepth. reduceTo merges the subtrees with the smallest error-times-count into
 * their parents until at most the requested number of nodes hold samples. getIndexColorModel,
 * getColors and size read only the nodes that hold samples, giving each node the average of the
 * samples it holds.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Color histogram tree used for color quantization. Each level splits the
 * red, green and blue ranges in half, down to a fixed maximum depth.
 */
public class ColorTree implements Comparable {
  /**
   * Midpoint of each range; samples above it go to an upper child.
   */
  int       red, green, blue;
  int       minR, maxR, minG, maxG, minB, maxB;
  /**
   * n1 counts every sample that passed through this node; n2 counts the samples this node holds as
   * a palette color, either because they reached maxDepth here or because they were merged in from
   * pruned children.
   */
  long      n1, n2;
  /**
   * Component sums over all samples that passed through, children included; ownSums subtracts the
   * children still attached.
   */
  long    sRed, sBlue, sGreen;
  /**
   * Sum of squared distances from each passing sample to the node's midpoint color.
   */
  long      error;
  int             depth;
  static final int maxDepth = 6;
  ColorTree[]  node;
  ColorTree     parent;

  /**
   * Deep copy: children are cloned recursively and pointed back at the copy, while the copy's own
   * parent stays null and dirty starts false.
   */
  public ColorTree(ColorTree ct) {
    this.minR = ct.minR;
    this.minG = ct.minG;
    this.minB = ct.minB;
    this.maxR = ct.maxR;
    this.maxG = ct.maxG;
    this.maxB = ct.maxB;
    this.red = ct.red;
    this.green = ct.green;
    this.blue = ct.blue;
    this.n1 = ct.n1;
    this.n2 = ct.n2;

    this.sRed = ct.sRed;
    this.sBlue = ct.sBlue;
    this.sGreen = ct.sGreen;

    this.error = ct.error;
    this.depth = ct.depth;

    if (ct.node != null) {
      this.node = new ColorTree[ct.node.length];
      for (int i = 0; i < ct.node.length; i++) {
        if (ct.node[i] != null) {
          this.node[i] = (ColorTree) ct.node[i].clone();
          this.node[i].parent = this;
        }
      }
    }
  }

  /**
   * default constructor, covering the full 0..255 range of each color
   * component.
   *
   */
  public ColorTree() {
    this(0, 255, 0, 255, 0, 255, 0, null);
  }

  private ColorTree(int r1, int r2, int g1, int g2, int b1, int b2, int d, ColorTree pa) {
    minR = r1;
    maxR = r2;
    minG = g1;
    maxG = g2;
    minB = b1;
    maxB = b2;
    depth = d;
    red = (minR + maxR) / 2;
    green = (minG + maxG) / 2;
    blue = (minB + maxB) / 2;
    error = 0;
    parent = pa;
    sRed = sGreen = sBlue = 0;
    // Only nodes above maxDepth get a child array, so nodes at depth 6 have node == null.
    if (depth != maxDepth) {
      node = new ColorTree[8];
    }
  }

  public Object clone() {
    return new ColorTree(this);
  }

  /**
   * Add a sample color to the histogram.
   *
   * @param rr Red component of the sample color.
   * @param gg Green component of the sample color.
   * @param bb Blue component of the sample color.
   */
  public void addColor(final int rr, final int gg, final int bb) {
    int c;
    ColorTree t = this;
    while (true) {

      t.n1++;
      t.error += (rr - t.red) * (rr - t.red) + (gg - t.green) * (gg - t.green) + (bb - t.blue) * (bb - t.blue);
      t.sRed += rr;
      t.sGreen += gg;
      t.sBlue += bb;

      // From the root at depth 0 down to depth 6, each sample updates seven nodes.
      if (t.depth == maxDepth) {
        t.n2++;
        break;
      }

      // Child index bits are 4 for red, 2 for green and 1 for blue above the midpoint. At the
      // root, whose midpoints are 127, the sample (200,50,130) gives 4+1 = 5.
      c = 0;
      if (rr > (t.red)) {
        c += 4;
      }
      if (gg > (t.green)) {
        c += 2;
      }
      if (bb > (t.blue)) {
        c += 1;
      }

      // Upper children start at the parent's midpoint, or at minimum+1 when the midpoint equals
      // the minimum. So a range 4..5 (midpoint 4) splits into 4..4 and 5..5.
      if (t.node[c] == null) {
        switch (c) {
          case 0:
            t.node[c] = new ColorTree(t.minR, t.red, t.minG, t.green, t.minB, t.blue, t.depth + 1, t);
            break;
          case 1:
            t.node[c] = new ColorTree(t.minR, t.red, t.minG, t.green, Math.max(t.blue, t.minB + 1), t.maxB, t.depth + 1, t);
            break;
          case 2:
            t.node[c] = new ColorTree(t.minR, t.red, Math.max(t.green, t.minG + 1), t.maxG, t.minB, t.blue, t.depth + 1, t);
            break;
          case 3:
            t.node[c] = new ColorTree(t.minR, t.red, Math.max(t.green, t.minG + 1), t.maxG, Math.max(t.blue, t.minB + 1), t.maxB,
                t.depth + 1, t);
            break;
          case 4:
            t.node[c] = new ColorTree(Math.max(t.red, t.minR + 1), t.maxR, t.minG, t.green, t.minB, t.blue, t.depth + 1, t);
            break;
          case 5:
            t.node[c] = new ColorTree(Math.max(t.red, t.minR + 1), t.maxR, t.minG, t.green, Math.max(t.blue, t.minB + 1), t.maxB,
                t.depth + 1, t);
            break;
          case 6:
            t.node[c] = new ColorTree(Math.max(t.red, t.minR + 1), t.maxR, Math.max(t.green, t.minG + 1), t.maxG, t.minB, t.blue,
                t.depth + 1, t);
            break;
          case 7:
            t.node[c] = new ColorTree(Math.max(t.red, t.minR + 1), t.maxR, Math.max(t.green, t.minG + 1), t.maxG,
                Math.max(t.blue, t.minB + 1), t.maxB, t.depth + 1, t);
            break;
        }
      }

      t = t.node[c];

    }
  }

  /**
   * For debugging.
   */
  public String toString() {
    String r = "";

    if (n2 != 0) {
      r = r + "(" + red + "," + green + "," + blue + ")x" + n2;
    }
    if (node != null) {
      for (int i = 0; i < 8; i++) {
        if (node[i] != null) {
          r = r + " " + node[i];
        }
      }
    }
    return r;
  }

  private boolean dirty = false;

  /**
   * Adds the node and every descendant in preorder; in the calls shown, t is the receiver.
   */
  private void addNodes(AbstractCollection ts, ColorTree t) {

    ts.add(t);

    if (node == null) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      if (node[i] != null) {
        node[i].addNodes(ts, node[i]);
      }
    }
  }

  /**
   * Collects only nodes holding samples, in the same preorder, which fixes the palette index
   * order.
   */
  private void addHitNodes(AbstractCollection ts, ColorTree t) {
    if (t.n2 > 0) {
      ts.add(t);
    }
    if (node == null) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      if (node[i] != null) {
        node[i].addHitNodes(ts, node[i]);
      }
    }
  }

  /**
   * Ranks by error×n1 with smaller first, so cheaper nodes are pruned first. Equal products
   * compare as 0.
   */
  public int compareTo(Object obj) {
    ColorTree ct = (ColorTree) obj;
    if (ct.error * ct.n1 == error * n1) {
      return 0;
    }
    if (ct.error * ct.n1 < error * n1) {
      return 1;
    }
    return -1;
  }

  /**
   * Reduce the tree by merging leaf nodes with approximately the same
   * color value.
   *
   * @param colors This is the desired number of colors in the final
   * palette.
   */
  public void reduceTo(int colors) {

    Vector ts = new Vector();
    addNodes(ts, this);
    // Ascending sort, so the nodes whose merge costs least are tried first.
    Collections.sort(ts);

    Iterator iterator = ts.iterator();
    ColorTree t = (ColorTree) iterator.next();

    int size = size();
    int z = 0;

    try {
      while (size > colors) {

        // Skips the root, which has no parent to merge into, and nodes already removed as part of
        // an earlier pruned subtree.
        while (t.dirty || t.parent == null) {
          t = (ColorTree) iterator.next();
        }

        // If the parent held no samples, it becomes a new palette color and the count rises by
        // one. Pruning a subtree with 3 hit nodes under an empty parent changes size by -3 + 1 =
        // -2.
        z = t.parent.n2 > 0 ? 0 : 1;

        size -= t.prune();

        size += z;

        // Once the pruned child is detached, its samples count only toward the parent's ownSums.
        if (t.parent.node != null) {

          for (int i = 0; i < 8; i++) {
            if (t.parent.node[i] == t) {
              t.parent.node[i] = null;
            }
          }
        }

      }

    } catch (RuntimeException x) {
      // Running out of candidates makes iterator.next throw; the state is printed and the
      // exception rethrown.
      System.err.println("z = " + z);
      System.err.println("t = " + t);
      System.err.println("t.parent = " + t.parent);
      System.err.println("size = " + size);
      throw x;
    }
  }

  public IndexColorModel getIndexColorModel(boolean includeTransparentPixel) {
    
    Vector hits = new Vector();
    addHitNodes(hits, this);
    
    ColorTree[] ts = new ColorTree[hits.size()];
    ts = (ColorTree[]) hits.toArray(ts);
    
    // When requested, one extra entry is appended after the colors and named as the transparent
    // index; its components stay 0.
    int transPadding = 0;
    if (includeTransparentPixel) {
      transPadding = 1;
    }
    
    byte[] r = new byte[ts.length + transPadding];
    byte[] g = new byte[ts.length + transPadding];
    byte[] b = new byte[ts.length + transPadding];
    
    for (int i = 0; i < ts.length; i++) {
      // Each entry is the mean of the node's own samples, ownSums divided by n2.
      long[] s = ts[i].ownSums();
      r[i] = (byte) (s[0] / ts[i].n2);
      g[i] = (byte) (s[1] / ts[i].n2);
      b[i] = (byte) (s[2] / ts[i].n2);
    }
    
    if (includeTransparentPixel) {
      return new IndexColorModel(8, ts.length + 1, r, g, b, ts.length);
    } else {
      return new IndexColorModel(8, ts.length, r, g, b);
    }
  }

  /**
   * Removes the sums of attached children from this node's totals. What remains are the samples
   * the node holds itself, including those from pruned subtrees.
   */
  private long[] ownSums() {
    long[] s = new long[] { sRed, sGreen, sBlue };
    if (node != null) {
      for (int i = 0; i < 8; i++) {
        if (node[i] != null) {
          s[0] -= node[i].sRed;
          s[1] -= node[i].sGreen;
          s[2] -= node[i].sBlue;
        }
      }
    }
    return s;
  }

  public int getRGB() {
    long[] s = ownSums();
    // Subtracting 16777216 (2^24) from a value below 2^24 sets the top byte to 0xFF, giving an
    // opaque ARGB int.
    return (int) (s[0] / n2) * 65536 + (int) (s[1] / n2) * 256 + (int) (s[2] / n2) * 1 - 16777216;
  }

  public Color getColor() {
    long[] s = ownSums();
    return new Color((int) (s[0] / n2), (int) (s[1] / n2), (int) (s[2] / n2));
  }

  public Color[] getColors() {
    Vector v = new Vector();
    getColors(v);
    Color[] cc = new Color[v.size()];
    v.toArray(cc);
    return cc;
  }

  private void getColors(Vector v) {
    if (n2 > 0) {
      v.add(getColor());
    }
    if (node != null) {
      for (int i = 0; i < 8; i++) {
        if (node[i] != null) {
          node[i].getColors(v);
        }
      }
    }
  }

  /**
   * Marks the subtree dirty and folds its hit counts upward: each child adds its n2 to this node
   * before this node adds the total to its parent. Returns how many nodes held samples before the
   * merge.
   */
  private int prune() {
    dirty = true;
    int p = 0;
    if (n2 > 0) {
      p++;
    }
    if (node != null) {
      for (int i = 0; i < 8; i++) {
        if (node[i] != null) {
          p += node[i].prune();
        }
      }
    }
    parent.n2 += n2;

    return p;
  }

  /**
   * Returns the number of colors in the final palette.
   *
   * @return The number of leaf nodes in the histogram (ColorTree).
   */
  public int size() {
    // Counts the nodes holding samples, which are the current palette colors.
    int s = 0;
    if (n2 > 0) {
      s++;
    }

    if (node != null) {
      for (int i = 0; i < 8; i++) {
        if (node[i] != null) {
          s += node[i].size();
        }

      }
      return s;
    }
    return s;
  }

}
