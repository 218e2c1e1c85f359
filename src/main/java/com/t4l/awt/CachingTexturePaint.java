/*
 * Paints with a texture image that can be moved out of memory. cache() hands the image to
 * MiscAWT.cache with a temporary file and drops the TexturePaint. Every accessor calls uncache()
 * first, which rebuilds the paint from that file when it is null. The File constructor fills only
 * the cache file, so its first use always goes through uncache(). createContext reuses its last
 * PaintContext, wrapped in CachingPaintContext, while device bounds, user bounds and transform
 * stay the same.
 */
package com.t4l.awt;

import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

public class CachingTexturePaint implements Paint, IsTexturePaint {
  TexturePaint         texturePaint;

  Rectangle2D          anchor;

  java.io.File         cacheFile;

  java.io.File         orgFile;

  /**
   * Default name, replaced by the source file's name or by the name of the generated PNG.
   */
  String               orgName   = "pattern.png";

  static int           ctr       = 0;

  /**
   * Per-instance number taken from the shared counter, so the first instance gets 0.
   */
  int                  thisID    = ctr++;

  private static BufferedImage cbi       = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

  private static Rectangle2D   canchor   = new Rectangle2D.Double();

  /**
   * Key and value of the one-entry memo used by createContext; the color model and hints are not
   * part of the key.
   */
  private PaintContext         lastContext;
  private Rectangle            lastR;
  private Rectangle2D          lastR2D;
  private AffineTransform      lastAT;

  public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect) {
    this.anchor = anchorRect;
    if (anchor == null) anchor = new Rectangle2D.Double(0, 0, txtr.getWidth(), txtr.getHeight());
    this.texturePaint = new BetterTexturePaint(txtr, anchor);
  }

  public CachingTexturePaint(TexturePaint tp) {
    this(tp.getImage(), tp.getAnchorRect());
  }

  public CachingTexturePaint(File file, Rectangle2D anchorRect) {
    {
      String path = file.getAbsolutePath();
      String tempdir = System.getProperty("java.io.tmpdir");
      // A file whose absolute path does not contain the temp directory path is copied into a new
      // temp file, so orgFile points at the copy; a file already under the temp directory is used
      // as it is.
      if (path.indexOf(tempdir) == -1) {
        try {
          orgFile = FileManager.createTempFile(null, MiscIO.getFileNameWithoutSuffix(file.getName()), MiscIO.getSuffix(file), true);
          MiscIO.copyFile(file, orgFile);
          setName(file.getName());
        } catch (java.io.IOException e) {
          throw new RuntimeException(e.getMessage());
        }
      } else {
        this.orgFile = file;
        setName(file.getName());
      }
    }
    this.anchor = anchorRect;
    try {
      BufferedImage bi = ImageUtilities.getBufferedImage(file);
      // When the file cannot be read as an image, it is loaded as visual members and painted into
      // one.
      if (bi == null) {
        VisualMember[] members = VisualMember.createVisualMember(file, null);
        bi = MiscAWT.paint(members, null, false, false, true);
      }
      cacheFile = FileManager.createTempFile(null, "cvc", "img", true);
      MiscAWT.cache(bi, cacheFile);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public File getFile() {
    // The source file is created lazily: without one, the current image is written out as a PNG
    // temp file and kept for later calls.
    if (orgFile == null) {
      try {
        orgFile = FileManager.createTempFile(null, "pattern", "png", true);
        this.orgName = orgFile.getName();
        ImageUtilities.writeImage(getImage(), orgFile, "png", null);
      } catch (java.io.IOException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
    return orgFile;
  }

  public String getName() {
    return orgName;
  }

  public void setName(String orgName) {
    this.orgName = orgName;
  }

  public void cache() {
    if (texturePaint == null) return;
    try {
      if (cacheFile == null) {
        cacheFile = FileManager.createTempFile(null, "cvc", "img", true);
      }
      BufferedImage bi = texturePaint.getImage();
      // texturePaint is cleared only after a non-null image was handed on, so a null image leaves
      // the paint in memory.
      if (bi != null) {
        MiscAWT.cache(bi, cacheFile);
        bi.flush();
        texturePaint = null;
      }
    } catch (IOException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public void uncache() {
    if (texturePaint != null) return;
    // With no paint in memory and no cache file there is nothing to restore from.
    if (cacheFile == null) throw new RuntimeException("Error Uncaching Texture");
    BufferedImage bi;
    try {
      bi = MiscAWT.uncache(null, cacheFile, null, false);
    } catch (Exception e) {
      // If MiscAWT.uncache throws, the cache file is read as an ordinary image instead.
      bi = ImageUtilities.getBufferedImage(cacheFile);
    }
    // An absent anchor, as left by the File constructor given a null rectangle, defaults to the
    // image's own bounds, e.g. 0,0,64,32 for a 64×32 image.
    if (anchor == null) anchor = new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
    texturePaint = new BetterTexturePaint(bi, anchor);
  }

  public PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform at, RenderingHints rh) {
    if (texturePaint == null) uncache();
    if (lastContext != null && r.equals(lastR) && r2d.equals(lastR2D) && at.equals(lastAT)) { return lastContext; }
    lastR = (Rectangle) r.clone();
    lastR2D = (Rectangle2D) r2d.clone();
    lastAT = (AffineTransform) at.clone();
    // The new context is wrapped, so repeated getRaster calls for the same area also reuse one
    // raster.
    lastContext = new CachingPaintContext(texturePaint.createContext(cm, r, r2d, at, rh));
    return lastContext;
  }

  public int getTransparency() {
    if (texturePaint == null) uncache();
    return texturePaint.getTransparency();
  }

  public Rectangle2D getAnchorRect() {
    if (texturePaint == null) uncache();
    return texturePaint.getAnchorRect();
  }

  public BufferedImage getImage() {
    if (texturePaint == null) uncache();
    return texturePaint.getImage();
  }
}
