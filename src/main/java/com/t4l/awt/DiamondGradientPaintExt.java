package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/** This class implements a diamond gradient: the first color sits at the center
 * of the bounds and the last color on the diamond through the middles of the
 * four edges.  Beyond that diamond the last color is used.
 */
public class DiamondGradientPaintExt implements Paint {

  Rectangle2D bounds;
  Color[] colors;
  float[] intervals;

  /**
   * @param bounds the rectangle the diamond is drawn in.
   * @param colors is an array of colors to use in the gradient, from the center out.
   * @param intervals specifies the relative length of each transition
   *        from one color to the next.  All values must be positive.
   */
  public DiamondGradientPaintExt(Rectangle2D bounds, Color[] colors, float[] intervals) {
    // For example, three colors need two intervals.
    if (colors.length != intervals.length + 1)
      throw new IllegalArgumentException("There must be one more color than intervals.");
    // Everything is copied, so later changes to the caller's rectangle or arrays do not change
    // this paint.
    this.bounds = (Rectangle2D) bounds.clone();
    this.colors = colors.clone();
    this.intervals = intervals.clone();
  }

  public Color[] getColors() {
    // A copy is returned, so callers cannot change the colors in use.
    return colors.clone();
  }

  public int getTransparency() {
    // Blends of opaque colors stay opaque, so only the colors themselves decide this.
    for (int i = 0; i < colors.length; i++)
      if (colors[i].getAlpha() != 255)
        return Transparency.TRANSLUCENT;
    return Transparency.OPAQUE;
  }

  public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
                                    AffineTransform xform, RenderingHints hints) {
    try {
      // The context maps each device pixel back through the inverse into user space, where the
      // bounds are.
      return new DiamondContext(xform.createInverse());
    } catch (NoninvertibleTransformException e) {
      // A transform with no inverse, such as a zero scale, cannot be painted through.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /** The color at distance d (0 at the center, 1 on the diamond) as ARGB. */
  int[] createLookup(int size) {
    float sum = 0;
    for (int i = 0; i < intervals.length; i++)
      sum += intervals[i];
    int[] lut = new int[size];
    for (int a = 0; a < size; a++) {
      // The entries spread d evenly from 0 to the sum. With 256 entries and intervals {1, 3},
      // entry 255 gives d = 4, which is the last color.
      float d = a / (float) (size - 1) * sum;
      int i = 0;
      // The loop stops at the last interval, so rounding past the sum never reads beyond the
      // colors; the min below clamps it instead.
      while (i < intervals.length - 1 && d > intervals[i]) {
        d -= intervals[i];
        i++;
      }
      // A zero-length interval jumps straight to the next color.
      float f = intervals[i] == 0 ? 1 : Math.min(1, d / intervals[i]);
      Color c1 = colors[i], c2 = colors[i + 1];
      // Adding .5 before the cast rounds each channel to the nearest value.
      int alpha = (int) (c1.getAlpha() + f * (c2.getAlpha() - c1.getAlpha()) + .5f);
      int red = (int) (c1.getRed() + f * (c2.getRed() - c1.getRed()) + .5f);
      int green = (int) (c1.getGreen() + f * (c2.getGreen() - c1.getGreen()) + .5f);
      int blue = (int) (c1.getBlue() + f * (c2.getBlue() - c1.getBlue()) + .5f);
      // Non-premultiplied ARGB, the layout ColorModel.getRGBdefault reads.
      lut[a] = (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
    return lut;
  }

  class DiamondContext implements PaintContext {
    AffineTransform inverse;
    /**
     * The table is built once per context, not once per pixel.
     */
    int[] lut = createLookup(256);
    WritableRaster raster;

    DiamondContext(AffineTransform inverse) {
      this.inverse = inverse;
    }

    public void dispose() {
      raster = null;
    }

    public ColorModel getColorModel() {
      return ColorModel.getRGBdefault();
    }

    public Raster getRaster(int x, int y, int w, int h) {
      // The raster is reused between calls and grows only for a larger request. Only its top-left
      // w by h part is written.
      if (raster == null || raster.getWidth() < w || raster.getHeight() < h)
        raster = getColorModel().createCompatibleWritableRaster(w, h);
      int[] row = new int[w];
      double cx = bounds.getCenterX(), cy = bounds.getCenterY();
      double hw = bounds.getWidth() / 2, hh = bounds.getHeight() / 2;
      Point2D p = new Point2D.Double();
      for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
          // Each pixel is sampled at its center.
          p.setLocation(x + i + .5, y + j + .5);
          inverse.transform(p, p);
          // This sum is 1 on the diamond through the edge midpoints. For bounds (0,0,100,50), the
          // point (75,25) gives 25/50 + 0/25 = 0.5.
          double d = Math.abs(p.getX() - cx) / hw + Math.abs(p.getY() - cy) / hh;
          // Everything beyond the diamond clamps to the last entry.
          int k = (int) (Math.min(1, d) * (lut.length - 1));
          row[i] = lut[k];
        }
        // The raster is filled one row at a time.
        raster.setDataElements(0, j, w, 1, row);
      }
      return raster;
    }
  }
}
