package com.t4l.awt;

import java.awt.image.BufferedImage;

/**
 *  Interface for objects that hold their picture as a BufferedImage.
 */
public interface HasBufferedImage
{
  /**
   * The picture as pixels, which callers can draw or copy.
   */
  public BufferedImage getBufferedImage();
}
