/*
 * Base type for filters that change a whole BufferedImage in place. A subclass supplies getName,
 * filter and clone, and may override the no-op hooks for settings text, editors, reset and
 * defaults. The default previewFilter runs the full filter on dest while holding a per-instance
 * lock.
 */
package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.visual.VisualMember;

import java.awt.Frame;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Abstract Image Filter.  Subclasses filter an entire BufferedImage in place.
 */
abstract public class ImageFilter implements Cloneable, Serializable {

  public static String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global.key";



  abstract public String getName();

  abstract public void filter(BufferedImage bi);

  abstract public Object clone() throws CloneNotSupportedException;

  // Optional
  public void filter(VisualMember vb) {
  }

  public String getLocalizedName() {
    return com.t4l.raster.filters.ImageFilterUtilities.getLocalizedName(getName());
  }

  public String toString() {
    return new StringBuffer("name=").append(getName()).toString();
  }

  public void fromString(String s) {

  }

  public ImageFilterEditor getEditor() {
    return null;
  }

  public void setEditor(ImageFilterEditor editor) {

  }

  public void reset() {

  }


  public void loadDefaults() {

  }


  // Serializes the preview filtering so only one thread runs it at a time.
  transient Object syncLock = new Object();

  /**
   * syncLock is transient, so deserialization leaves it null; a new lock is made here before
   * previewFilter can synchronize on it.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    syncLock = new Object();
  }



  /**
   * preview, bounds and scale are not read here; the default filters dest itself and always
   * returns false.
   */
  public boolean previewFilter(BufferedImage dest, BufferedImage preview, Rectangle2D bounds, double scale) {


    synchronized (syncLock) {
        this.filter(dest);
    }

    return false;
  }

  public boolean supportsPreview() {
    return true;
  }

  transient Frame frame = null;

  public void setFrame(Frame frame) {
    this.frame = frame;
  }

  public Frame getFrame() {
    return this.frame;
  }

}
