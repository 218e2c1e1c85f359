/*
 * Icon whose image is kept in the shared Closet under a key built from its name, so the image can
 * be loaded again by name whenever Closet.get returns nothing. The size is either given up front
 * or measured by loading the image. When painting finds no image, it draws an outline and queues
 * the icon with its component. At most two static painter threads drain that queue, load each
 * image and repaint the component's parent once the image is loaded.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.Icon;

public class TemporaryIcon implements Icon {
   private class ClosetKey {
      String string;

      public ClosetKey(String s) {
         this.string = s;
      }

      public boolean equals(Object obj) {
         if (!(obj instanceof TemporaryIcon.ClosetKey)) {
            return false;
         }
         return ((TemporaryIcon.ClosetKey) obj).string.equals(this.string);
      }
   }

   TemporaryIcon.ClosetKey closetKey = null;
   float lifetime;
   String name;
   /**
    * -1 marks a dimension not yet known; getIconWidth and getIconHeight load the image to fill it
    * in.
    */
   private int cachedWidth = -1;
   private int cachedHeight = -1;
   ThreadGroup threadGroup;

   public TemporaryIcon(String s, float lifetime, ThreadGroup group) {
      this.threadGroup = group;
      this.setImage(s, lifetime);
   }

   public TemporaryIcon(String s, float lifetime, int width, int height, ThreadGroup group) {
      this.threadGroup = group;
      this.setImage(s, lifetime, width, height);
   }

   public void setImage(String name, float lifetime) {
      this.setImage(name, lifetime, -1, -1);
   }

   public void setImage(String name, float lifetime, int width, int height) {
      this.lifetime = lifetime;
      this.name = name;
      this.closetKey = new TemporaryIcon.ClosetKey(name);
      // A negative width or height means the size is unknown. In that case the image is fetched
      // now, from the Closet or by name, to measure it, and is then stored; given sizes skip
      // loading.
      if (width < 0 || height < 0) {
         BufferedImage i = (BufferedImage) Closet.get(this.closetKey);
         if (i == null) {
            i = ImageUtilities.getBufferedImage(name);
         }
         this.cachedWidth = i.getWidth(null);
         this.cachedHeight = i.getHeight(null);
         Closet.put(this.closetKey, i);
      } else {
         this.cachedWidth = width;
         this.cachedHeight = height;
      }
   }

   public BufferedImage retrieveImage() {
      // Unlike getImage, this never loads by name, so paintIcon does not load on its own thread. A
      // hit is put back into the Closet and a miss returns null.
      BufferedImage bi = (BufferedImage) Closet.get(this.closetKey);
      if (bi != null) {
         Closet.put(this.closetKey, bi);
      }
      return bi;
   }

   public BufferedImage getImage() {
      BufferedImage bi = (BufferedImage) Closet.get(this.closetKey);
      if (bi != null) {
         Closet.put(this.closetKey, bi);
         return bi;
      }
      // On a miss the image is loaded by name and stored. Only sizes still at -1 are taken from
      // it, so sizes set earlier or through setSize are kept.
      bi = ImageUtilities.getBufferedImage(this.name);
      Closet.put(this.closetKey, bi);
      if (this.cachedWidth == -1) {
         this.cachedWidth = bi.getWidth(null);
      }
      if (this.cachedHeight == -1) {
         this.cachedHeight = bi.getHeight(null);
      }
      return bi;
   }

   public int getIconWidth() {
      if (this.cachedWidth == -1) {
         this.getImage();
      }
      return this.cachedWidth;
   }

   public int getIconHeight() {
      if (this.cachedHeight == -1) {
         this.getImage();
      }
      return this.cachedHeight;
   }

   public void setSize(Dimension d) {
      // null resets both sizes to unknown, so the next size query loads the image to measure it.
      if (d == null) {
         this.cachedWidth = -1;
         this.cachedHeight = -1;
      } else {
         this.cachedWidth = d.width;
         this.cachedHeight = d.height;
      }
   }

   public void paintIcon(Component c, Graphics g, int x, int y) {
      Image i = this.retrieveImage();
      // Without an image, only the gray outline is drawn and a background load is queued. Once
      // that load finishes, the parent is repainted and the next call draws the scaled image over
      // dark gray.
      if (i == null) {
         g.setColor(Color.gray);
         g.drawRect(x, y, this.cachedWidth - 1, this.cachedHeight - 1);
         addToPaintingList(this, c, this.threadGroup);
      } else {
         g.setColor(Color.black);
         g.drawRect(x, y, this.cachedWidth - 1, this.cachedHeight - 1);
         g.drawImage(i, x, y, this.cachedWidth, this.cachedHeight, Color.darkGray, null);
      }
   }

   static LinkedList paintingList = new LinkedList();
   static Thread painter1;
   static Thread painter2;

   private static void addToPaintingList(TemporaryIcon i, Component c, ThreadGroup threadGroup) {
      Object[] obj = new Object[]{i, c};
      // Under the list's lock, painter1 is started if it is missing or finished, and otherwise
      // painter2 is; when both are alive, the request waits in the list.
      synchronized (paintingList) {
         paintingList.add(obj);
         if (painter1 != null && painter1.isAlive()) {
            if (painter2 == null || !painter2.isAlive()) {
               painter2 = getPainterThread(threadGroup);
               painter2.start();
            }
         } else {
            painter1 = getPainterThread(threadGroup);
            painter1.start();
         }
      }
   }

   private static Thread getPainterThread(ThreadGroup threadGroup) {
      return new Thread(threadGroup, "Icon Painter Thread") {
         public void run() {
            // Takes the newest request first; the list is shared under its own lock between two
            // threads.
            while (true) {
               Object[] obj;
               synchronized (TemporaryIcon.paintingList) {
                  if (TemporaryIcon.paintingList.isEmpty()) {
                     // A thread clears its own slot under the same lock before it exits, so a
                     // request added afterwards finds that slot empty and starts a new thread.
                     if (TemporaryIcon.painter1 == this) {
                        TemporaryIcon.painter1 = null;
                     }
                     if (TemporaryIcon.painter2 == this) {
                        TemporaryIcon.painter2 = null;
                     }
                     return;
                  }
                  obj = (Object[]) TemporaryIcon.paintingList.removeLast();
               }
               try {
                  Component c = (Component) obj[1];
                  // Components without a parent are skipped, and the parent is checked again after
                  // loading, since it may have been removed meanwhile.
                  if (c.getParent() != null) {
                     Image i = ((TemporaryIcon) obj[0]).getImage();
                     boolean b = ImageUtilities.isLoaded(i);
                     if (b && c.getParent() != null) {
                        c.getParent().repaint();
                     }
                  }
               } catch (Exception e) {
                  // Failures are logged and the loop moves on to the next request.
                  ErrorManager.println(e);
               }
            }

         }
      };
   }
}
