package com.t4l.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

/**
 * This is just a holder for an icon which has the ability to scale the
 * icon.  Since the original icon's size is immutable, external code needs
 * to scale it by placing it in an instance of this class.  Then, the
 * {@link #getIconWidth getIconWidth} and {@link #getIconHeight getIconHeight}
 * will return a scaled version of what the original does.
 *
 * <p>
 * The scale must lie on the range [0,1] inclusive.
 *
 * <p>
 * Java uses hinting to indicate the preferred rendering quality of
 * graphics operations such as when drawing images to the screen.  The
 * quality hinting has been set to return high quality results.
 */
public class ScaledIcon implements Icon{

  Icon original;

  /**
   * Build a scalable icon from an existing one.  The initial scale of
   * <code>1</code> makes it so that this icon draws itself identical
   * to the original.
   */
  public ScaledIcon(Icon icon) {
    super();
    original  = icon;
  }

  /** Build a scalable icon from an existing one, at the given scale. */
  public ScaledIcon(Icon icon, float scale) {
    this(icon);
    setScale(scale);
  }

  /**
   * Returns a value between 0 and 1 inclusive, which is the scale of the
   * icon.
   *
   * @return value from [0,1]
   */
  public float getScale() {
    return scale;
  }

  /**
   * Sets the scale of the icon.  The scale is a value between 0 and 1
   * inclusive.
   *
   * @param f is a value between 0 and 1 inclusive.  Values exceeding the
   * range results in an {@link IllegalArgumentException} exception.
   */
  public void setScale(float f) {
    // NaN passes this check, since both comparisons are false for it.
    if (f<0 || f>1) throw new IllegalArgumentException("The scale must be a value between 0 and 1.  Illegal value: " +f);
    scale = f;
  }
  float scale = 1;

  public int getIconWidth() {
    // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 15 at scale 0.5 gives 8.
    return (int) (original.getIconWidth() * scale + 0.5);
  }

  public int getIconHeight() {
    return (int) (original.getIconHeight() * scale + 0.5);
  }

  /**
   * Generates a set of rendering hints.
   *
   * @param quality set to <code>true</code> indicates highest quality
   *                 rendering to be used.
   *
   * @return a RenderingHints instance.
   */
  public static RenderingHints getRenderingHints(boolean quality) {

    // Both branches build a full set of hints, so quality only picks the preset.
    RenderingHints h = null;

    if (quality) {
      h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                             RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
      h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    } else {
      h = new RenderingHints(RenderingHints.KEY_ALPHA_INTERPOLATION,
                             RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);

      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      h.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
      h.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
      h.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
      h.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      h.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
      h.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
      h.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
    return h;
  }

  /**
   * A single set of quality rendering hints shared across all instances
   * of this class.
   */
  public static RenderingHints qualityHints = getRenderingHints(true);

  /**
   * Transform reused on every paint of this icon.
   */
  AffineTransform transform = new AffineTransform();

  public  void paintIcon(Component c, Graphics graphics, int x, int y) {
    Graphics2D g = (Graphics2D) graphics;

    // The shared quality hints stay set on the caller's Graphics after painting.
    g.setRenderingHints(qualityHints);

    AffineTransform old = g.getTransform();

    // The icon transform starts from the current one so that x, y and scale apply on top of any
    // existing transform.
    transform.setTransform(old);

    transform.translate(x, y);
    // Translation comes first, so x and y stay unscaled and the icon is scaled about its top-left
    // corner.
    transform.scale(scale, scale);

    g.setTransform(transform);

    original.paintIcon(c, g, 0, 0);


    // Restores the caller's transform, which paintIcon would otherwise leave changed.
    g.setTransform(old);
  }

};
