/*
 * Encodes a paintable as a single-frame GIF and reads nothing. Export options come from roaming
 * preferences under a prefix built from settings. They select a gray ramp, a fixed 256-entry
 * palette, or colors reduced from the image itself, with the reduction guided by the ColorTree
 * when one has been set. Paintables that are not images are rendered onto a cleared, checked-out
 * image, which is checked back in once encoding ends. A static instance backs getToolkit and the
 * write helper.
 */
package com.t4l.image;

import com.t4l.awt.ColorReducer;
import com.t4l.awt.ColorTree;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Diffusion;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

public class SuperGifImageToolkit implements ImageToolkit {
   public static final String[] readable = new String[0];
   public static final String[] writeable = new String[]{"gif"};
   ImageToolkitEditor editor;
   private static SuperGifImageToolkit toolkit;

   public SuperGifImageToolkit() {
      // The first instance built becomes the shared toolkit; class initialization constructs
      // runtimeInstance first, so that is the one getToolkit returns.
      if (toolkit == null) {
         toolkit = this;
      }
   }

   public static SuperGifImageToolkit getToolkit() {
      if (toolkit != null) {
         return toolkit;
      }
      return new SuperGifImageToolkit();
   }

   public Image createImage(String filename, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(File f, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
      return null;
   }

   public Image createImage(byte[] array, String expectedFileType) throws Exception {
      return null;
   }

   public String[] getReadableFileTypes() {
      return readable;
   }

   public String[] getWriteableFileTypes() {
      return writeable;
   }

   public boolean isEditable(String type) {
      // A null type counts as gif.
      if (type == null || type.equals("gif")) {
         return true;
      }
      return false;
   }

   public void editFileType(String type, String settings, JFrame host) {
   }

   public String writeImage(Paintable paintable, File file, String type, Object settings) {
      try {
         FileOutputStream out = new FileOutputStream(file);
         String s = this.writeImage(paintable, out, type, settings);
         out.close();
         return s;
      } catch (IOException e) {
         ErrorManager.println(e);
         return "An IO error occurred while trying to prepare the file to write to.";
      } catch (Throwable t) {
         ErrorManager.println(t);
         return t.toString();
      }
   }

   public ImageToolkitEditor getEditor() {
      if (this.editor == null) {
         this.editor = new GifImageToolkitEditor(this);
      }
      return this.editor;
   }

   public String writeImage(Paintable paintable, OutputStream s, String type, Object settings) {
      // settings only forms the key prefix. For example, write passes "runtime", so colors is read
      // from runtime.gifFrameExport.colors and defaults to 256.
      int colors = PreferenceManager.roaming.getInt(settings + ".gifFrameExport.colors", 256);
      boolean grayscale = PreferenceManager.roaming.getBoolean(settings + ".gifFrameExport.grays", false);
      boolean basic = PreferenceManager.roaming.getBoolean(settings + ".gifFrameExport.basic", false);
      boolean diffusion = PreferenceManager.roaming.getBoolean(settings + ".gifFrameExport.diffusion", false);
      boolean transparent = PreferenceManager.roaming.getBoolean(settings + ".gifFrameExport.transparency", true);
      boolean wasFillActive = true;
      // Fill is turned off while painting when transparency is wanted, and its prior state is
      // restored right after rendering, before encoding.
      if (paintable instanceof HasOptionalFill) {
         wasFillActive = ((HasOptionalFill) paintable).isFillActive();
         ((HasOptionalFill) paintable).setFillActive(!transparent);
      }
      BufferedImage newImage = null;
      BufferedImage image;
      if (paintable instanceof BufferedImagePaintable) {
         // An image paintable is encoded as it is, without clearing or painting, and newImage
         // stays null.
         image = ((BufferedImagePaintable) paintable).image;
      } else {
         newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), 2);
         image = newImage;
         Graphics2D g = image.createGraphics();
         // Clearing makes every pixel fully transparent, so areas the paintable leaves unpainted
         // come out transparent instead of keeping what the checked-out image held.
         g.setComposite(AlphaComposite.Clear);
         g.fillRect(0, 0, image.getWidth(), image.getHeight());
         g.setComposite(AlphaComposite.SrcOver);
         paintable.paint(g, true);
         g.dispose();
      }
      if (paintable instanceof HasOptionalFill) {
         ((HasOptionalFill) paintable).setFillActive(wasFillActive);
      }
      try {
         IndexColorModel model;
         if (grayscale) {
            byte[] grayValues = new byte[colors];
            for (int a = 0; a < grayValues.length; ++a) {
               // Levels are spread evenly from 0 to 255; with 4 colors the grays are 0, 85, 170
               // and 255.
               grayValues[a] = (byte) (a * 255 / (grayValues.length - 1));
            }
            model = new IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
         } else if (basic) {
            int[] array = new int[256];
            int a = 0;
            for (a = 0; a < 216; ++a) {
               // The first 216 entries form a 6x6x6 cube with channel steps of 51. For example,
               // index 215 gives 5*51 = 255 in each channel, which is white.
               array[a] = ((a / 36) * 51 << 16) | ((a / 6 % 6) * 51 << 8) | (a % 6 * 51);
            }
            for (a = 216; a < 256; ++a) {
               // The last 40 entries are grays: index 216 gives 0 and index 255 gives 39*256/40 =
               // 249.
               int v = (a - 216) * 256 / 40;
               array[a] = (v << 16) | (v << 8) | v;
            }
            model = new IndexColorModel(8, 256, array, 0, false, -1, 0);
         } else {
            ColorReducer cr;
            if (tree != null) {
               cr = new ColorReducer(image, tree);
            } else {
               cr = new ColorReducer(image);
            }
            int i = colors;
            // With transparency on, one fewer color is requested, so the 256 default makes the
            // reducer target 255; the same flag is passed to getIndexColorModel.
            if (transparent) {
               --i;
            }
            cr.reduceTo(i);
            model = cr.getIndexColorModel(transparent);
         }
         Gif gifenc = new Gif(model, -1);
         gifenc.setLogicalDisplay(new Dimension(image.getWidth(), image.getHeight()), -1);
         // The index is taken from whichever model was built; the fixed palette was given -1.
         gifenc.setTransparentIndex(model.getTransparentPixel());
         gifenc.addFrame(image, diffusion);
         gifenc.encode(s);
      } catch (Exception e) {
         e.printStackTrace();
         // The checked-out image is returned on failure too. The exception text becomes the
         // result, while null means success.
         ImageUtilities.checkinImage(newImage);
         return e.toString();
      }
      ImageUtilities.checkinImage(newImage);
      return null;
   }

   Diffusion diffusionFilter = new Diffusion(Diffusion.FLOYDSTEINBERG);
   ColorTree tree;

   public void setColorTree(ColorTree tree) {
      if (tree == null) {
         System.out.println("No tree was passed");
      }
      this.tree = tree;
   }

   static SuperGifImageToolkit runtimeInstance = new SuperGifImageToolkit();

   public static void write(BufferedImage b, OutputStream s) {
      runtimeInstance.writeImage(new BufferedImagePaintable(b), s, "gif", "runtime");
   }
}
