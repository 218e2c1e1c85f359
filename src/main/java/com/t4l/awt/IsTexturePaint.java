package com.t4l.awt;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 *  Interface for paints that tile an image, like <code>java.awt.TexturePaint</code>.
 */
public interface IsTexturePaint
{
  /** The tiled image. */
  public BufferedImage getImage();

  /** The rectangle one copy of the image is stretched to. */
  public Rectangle2D getAnchorRect();
}
