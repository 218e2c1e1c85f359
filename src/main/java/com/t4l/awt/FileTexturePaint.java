package com.t4l.awt;

import com.t4l.image.ImageUtilities;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 *  A subclass of TexturePaint that keeps the file name associated with the original image.
 */
public class FileTexturePaint extends BetterTexturePaint
{
  /**
   * Set only by fromFile; null for paints made by the constructors.
   */
  private String fileName;

  /**
   * A constructor that is the same as java.awt.TexturePaint.TexturePaint(java.awt.image/java.awt.geom)
   */
  public FileTexturePaint(BufferedImage txtr, Rectangle2D anchor)
  {
    super(txtr, anchor);
  }

  /**
   * Creates a texture paint fill with the given color.
   */
  public FileTexturePaint(Color c)
  {
    // The 2x2 swatch anchored on a 2x2 rectangle tiles at pixel scale, giving a flat fill of c.
    super(BufferedImageFromColor(c), new Rectangle(0,0,2,2));
  }

  /**
   *  Creates a 2x2 image filled with the given color.
   */
  public static BufferedImage BufferedImageFromColor(Color c)
  {
    BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = (Graphics2D) bi.getGraphics();
    g2d.setColor(c);
    g2d.fillRect(0,0,2,2);

    return bi;
  }

  /**
   * Creates a FileTexturePaint from a file name.
   */
  public static FileTexturePaint fromFile(String fileName) throws Exception
  {
    // A null or empty name gives null rather than an exception; an image that cannot be loaded
    // throws.
    if (fileName == null || fileName.equals("")) return null;

    Image image = ImageUtilities.getImage(fileName);

    if (image == null) throw new Exception("The image could not be loaded.");

    BufferedImage bi;
    if (image instanceof BufferedImage)
    {
      bi = (BufferedImage) image;
    }
    else
    {
      // Images that are not a BufferedImage are drawn into an ARGB copy, and the source is
      // flushed.
      bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
      ((Graphics2D) bi.getGraphics()).drawImage(image, 0, 0, null);
      image.flush();
    }

		// The anchor is the image's own size at the origin, so the texture tiles unscaled.
		FileTexturePaint ftp = new FileTexturePaint(bi, new Rectangle(image.getWidth(null), image.getHeight(null)));
    ftp.fileName = fileName;
    return ftp;
  }


  /**
   *  Returns the file name of the image.
   */
  public String getName()
  {
    return fileName;
  }
}
