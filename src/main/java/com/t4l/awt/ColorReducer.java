package com.t4l.awt;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;

/**
 * Collects colors in a {@link ColorTree} and can optionally reduce that set
 * to a maximum number of colors with small color error.
 */
public class ColorReducer {

  boolean alphaComponentsFound = false;
  
  /**
   * code just to test if any alpha was found when adding an image
   * @return true if at least one pixel had an alpha value < 255
   */
  public boolean containsAlphaComponent() {
    return alphaComponentsFound;
  }
  
  private ColorTree root;

  /**
   * constructor
   *
   */
  public ColorReducer() {
    root = new ColorTree();
  }

  /**
   * constructor
   *
   * @param img image to add its colors to the tree
   * @exception Exception thrown if any error occurs grabbing the pixels from img
   */
  public ColorReducer(Image img) throws Exception {
    addImage(img);
  }

  /**
   * constructor
   *
   * @param img image to add its colors to the tree
   * @exception Exception thrown if any error occurs grabbing the pixels from img
   */
  public ColorReducer(Image img, ColorTree r) throws Exception {
    root = r;
    addImage(img);
  }

  /**
   * constructor
   *
   */
  public ColorReducer(ColorTree r) throws Exception {
    root = r;
  }

  /**
   * constructor
   *
   *
   * @param bb array of 32bit ARGB colors
   * @param h  nunber of ints in the bb array
   */
  public ColorReducer(int[] bb, int h, boolean checkAlpha) {
    addColors(bb, h, checkAlpha);
  }
  
  /**
   * Adds each palette entry once, so the result counts distinct entries and not pixels.
   */
  public ColorReducer(IndexColorModel icm) {
    for(int i = 0; i < icm.getMapSize(); i++) {
      addColor(icm.getRed(i), icm.getGreen(i),icm.getBlue(i));
    }
  }

  /**
   * add the colors of an image to the tree
   *
   * @param img Image which colors are to add to the tree
   */
  public void addImage(Image img) throws Exception {

    if ( root == null ) {
      root = new ColorTree();
    }
    long time0 = System.currentTimeMillis();    
    if (img instanceof BufferedImage) {
      BufferedImage bImg = (BufferedImage) img;
      // Only INT_RGB and INT_ARGB are read straight from the raster's int array; every other image
      // goes through PixelGrabber.
      int imageType = bImg.getType();
      if (imageType == BufferedImage.TYPE_INT_RGB || imageType == BufferedImage.TYPE_INT_ARGB) {
        int[] pixels = ((DataBufferInt)bImg.getRaster().getDataBuffer()).getData();
        long time1 = System.currentTimeMillis();
        
        // Alpha is checked only for ARGB, because RGB pixels have no alpha channel.
        // A raster sharing a larger buffer (e.g. a subimage) goes through PixelGrabber instead.
        if (pixels.length == bImg.getWidth() * bImg.getHeight()) {
          addColors(pixels, pixels.length, imageType == BufferedImage.TYPE_INT_ARGB);
          return;
        }
      }
    }
    // Now get the image data
    PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
    String errmsg = null;
    try {
      if ( !pg.grabPixels() ) {
        errmsg = "can't grab pixels from image";
      }
    } catch ( InterruptedException e ) {
      errmsg = "interrupted grabbing pixels from image";
    }
    if ( errmsg != null ) {
      // A failed or interrupted grab becomes an IOException naming this class.
      throw new IOException(errmsg + " (" + getClass().getName() + ")");
    }
    int iw = pg.getWidth();
    int ih = pg.getHeight();
    int[] data = (int[])pg.getPixels();

    // Process the data
    addColors(data, iw * ih, true);
    
  }

  /**
   * add colors to the color tree
   *
   * @param cc Array of Color objects
   * @param h  number of object in cc
   */
  public void addColors(Color[] cc, int h) {
    for ( int i = 0; i < h; i++ ) {
      addColor(cc[i].getRed(), cc[i].getGreen(), cc[i].getBlue());
    }
  }
  
  /**
   * adds an "image"
   *
   * @param bb array of 32bit color values
   * @param h  number of int objects in the bb array
   */
  public void addColors(int[] bb, int h, boolean checkAlpha) {

    if ( root == null ) {
      root = new ColorTree();
    }

    for ( int i = 0; i < h; i++ ) {
      // Splits packed ARGB into channels; e.g. 0x80FF4020 gives r=255, g=64, b=32 and a=128.
      int r = (bb[i] & 0xFF0000) / 65536;
      int g = (bb[i] & 0x00FF00) / 256;
      int b = (bb[i] & 0x0000FF) / 1;
      // An unsigned shift keeps alpha in 0..255 even when the sign bit is set.
      int a = bb[i] >>> 24;
      // Only the flag is set; alpha is not stored in the tree, and pixels with any alpha add their
      // RGB the same way.
      if (a < 255 && checkAlpha) {
        alphaComponentsFound = true;
      }
      root.addColor(r, g, b);
    }
  }

  /**
   * add a color to the tree
   *
   * @param r  Red color component (0..255)
   * @param g  Green color component (0..255)
   * @param b  Blue color component (0..255)
   */
  public void addColor(int r, int g, int b) {
    if ( root == null ) {
      root = new ColorTree();
    }
    root.addColor(r, g, b);
  }

  /**
   * reduces the color tree
   *
   * @param n maximum number of colors in the color tree
   */
  public void reduceTo(int n) {
    // root is null here unless a constructor or an add call has created it.
    root.reduceTo(n);
  }

  /**
   * returns the number of colors in the tree
   *
   * @return number of colors in the tree
   */
  public int getColorCount() {
    return root.size();
  }

  public IndexColorModel getIndexColorModel(boolean includeTransparentPixel) {
    return root.getIndexColorModel(includeTransparentPixel);
  }
  
  public Color[] getColors() {
    return root.getColors();
  }
}
