/*
 * Pools BufferedImages by size so they can be reused. Each Dimension key maps to a single image,
 * or to a Vector once a second image of that size arrives. putImage returns an image to the pool,
 * and getImage hands a pooled image back or creates a new one when none is pooled. releaseImages
 * drops and flushes every pooled image of one size.
 */
package com.t4l.image;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

public class SimpleBufferedImageFactory implements BufferedImageFactory {
   Hashtable table = new Hashtable();

   public boolean releaseImages(Dimension d) {
      boolean change = false;
      // Returns true when the key held a lone image or a Vector, even an empty one, and false when
      // nothing was pooled for d.
      Object obj = this.table.remove(d);
      if (obj instanceof BufferedImage) {
         ((BufferedImage) obj).flush();
         change = true;
      } else if (obj instanceof Vector) {
         Vector v = (Vector) obj;
         while (v.size() > 0) {
            obj = v.remove(v.size() - 1);
            if (obj instanceof BufferedImage) {
               ((BufferedImage) obj).flush();
            }
         }
         change = true;
         return change;
      }
      return change;
   }

   public BufferedImage getImage(Dimension d) {
      Object key = d;
      Object obj = this.table.get(key);
      if (obj instanceof BufferedImage) {
         this.table.remove(key);
         return (BufferedImage) obj;
      }
      if (obj instanceof Vector) {
         Vector v = (Vector) obj;
         if (v.size() > 0) {
            return (BufferedImage) v.remove(v.size() - 1);
         }
      }
      return ImageUtilities.createBufferedImage(d.width, d.height, 2, true);
   }

   public void putImage(BufferedImage bi) {
      if (bi == null) {
         return;
      }
      Dimension key = new Dimension(bi.getWidth(), bi.getHeight());
      Object obj = this.table.get(key);
      if (obj == null) {
         this.table.put(key, bi);
      } else if (obj instanceof Vector) {
         ((Vector) obj).add(bi);
      } else if (obj instanceof BufferedImage) {
         Vector v = new Vector();
         v.add(obj);
         v.add(bi);
         this.table.put(key, v);
      }
   }
}
