package com.t4l.frames;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * this class is used to wrap another icon and add padding around it.
 */

class PaddedIcon extends Object
implements Icon {
  Icon orig;
  Insets insets;
    
  public PaddedIcon (Icon orig, Insets insets) {
    this.orig = orig;
    this.insets = insets;
  }

  /**
     * Returns the icon's height.
     *
     * @return an int specifying the fixed height of the icon.
     */
  public int getIconHeight() {
    // Padding adds to the wrapped icon's size, e.g. a 16-pixel icon with insets of 2 top and 3
    // bottom reports 21.
    return orig.getIconHeight() + insets.top + insets.bottom;
  }
    
  /**
     * Returns the icon's width.
     *
     * @return an int specifying the fixed width of the icon.
     */
  public int getIconWidth() {
    return orig.getIconWidth() + insets.left + insets.right;
  }
    
  /**
     * Draw the icon at the specified location.  Icon implementations
     * may use the Component argument to get properties useful for
     * painting, e.g. the foreground or background color.
     */
  public void paintIcon(Component c, Graphics g, int x, int y) {
    {
      // Shifting the graphics origin by the top-left insets draws the wrapped icon inside the
      // padding without changing the x and y its own code sees.
      g.translate(insets.left, insets.top);
      orig.paintIcon(c, g, x, y);
      // Undoes the translation so the caller's Graphics is left at its original origin for
      // whatever it paints next.
      g.translate(-insets.left, -insets.top);
    }
  }
}
