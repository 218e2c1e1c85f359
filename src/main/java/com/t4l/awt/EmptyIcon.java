/*
 * A fixed-size ImageIcon that paints nothing; getImage hands out a blank transparent ARGB buffer
 * of the icon's size, cached until the size changes, or null when either side is zero.
 */
package com.t4l.awt;

import java.awt.Image;

public class EmptyIcon extends javax.swing.ImageIcon
{
  int width=16, height=16;
  
  public EmptyIcon(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
  
   java.awt.image.BufferedImage bi = null;
   
    public Image getImage()
    {
      if (width == 0 || height == 0)
      {
        return null;
      }
      // Rebuilt whenever the width or height differs from the cached image.
      if (bi == null || bi.getWidth() != getIconWidth() || bi.getHeight() != getIconHeight())
        bi = new java.awt.image.BufferedImage(getIconWidth(), getIconHeight(), java.awt.image.BufferedImage.TYPE_INT_ARGB);
      return bi;
    }
    
   public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {}
   
    public int getIconWidth()
     {
       return width;
     }
    public int getIconHeight()
    {
       return height;
    }
}
