package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Makes copies of images in the format the screen draws fastest.
 */
public class CompatibleBufferedImage
{
  /**
   * Returns a copy of the image in the screen's format (with transparency);
   * without a screen it is an ARGB copy.
   */
  public static BufferedImage makeCompatible(BufferedImage bi)
  {
    BufferedImage copy;
    // A headless environment has no screen device, and asking for one there throws a
    // HeadlessException.
    if(GraphicsEnvironment.isHeadless())
      copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
    else
      copy = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
        .createCompatibleImage(bi.getWidth(), bi.getHeight(), Transparency.TRANSLUCENT);
    Graphics2D g = copy.createGraphics();
    // Drawing converts the pixels into the copy's format.
    g.drawImage(bi, 0, 0, null);
    // The graphics is released straight away; the copy keeps the pixels.
    g.dispose();
    return copy;
  }
}
