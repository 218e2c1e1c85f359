/*
 * Prints one or more Paintable items through the Java print API, placing them one per page or
 * several per page in a rows-by-columns grid. The static printPaintable methods read margins,
 * orientation, scale and grid size from roaming preferences. They apply these to the printer job's
 * default page, build a Print instance for the items, wrap it in MacProxyPrintable, show the print
 * dialog and print. The print method positions, scales and clips each item for the requested page
 * index, and print_bu is a variant laid out the same way. The private paint helper can render an
 * item as bitmap tiles instead of drawing it directly.
 */
package com.t4l.print;

import com.t4l.Misc;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

public class Print_old implements Printable {
  
  
  /**
   * Items in print order; page n holds indices n*rows*columns up to, but not including,
   * (n+1)*rows*columns.
   */
  Paintable[] paintable;

  public static float FIT_TO_PAGE = 1.0F;
  public static float HALF_PAGE = .5F;
  /**
   * Preference keys read and written on PreferenceManager.roaming; the margin values are in the
   * same 1/72-inch units that Paper uses.
   */
  public static String SCALE = "print.pageformat.scale";
  public static String ORIENTATION = "print.pageformat.orientation";
  public static String MARGIN_TOP = "print.pageformat.margin.top";
  public static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
  public static String MARGIN_LEFT = "print.pageformat.margin.left";
  public static String MARGIN_RIGHT = "print.pageformat.margin.right";
  public static String COLUMNS = "print.pageformat.columns";
  public static String ROWS = "print.pageformat.rows";
  public static String COLLAPSESPACE = "print.pageformat.collapsespace";
  
  /**
   * Layout state is set through the setters before printing; scale is the page scale only when a
   * page holds one cell, because grid layouts compute their own scale.
   */
  float scale = 1.0F;
  int orientation = 0;
  int columns = 1;
  int rows = 1;
  boolean collapseSpace = true;
  
  /**
   * Scale and orientation are always stored, but columns and rows only when positive, so passing 0
   * keeps the previously saved grid. A scale of zero or less makes the dialog step fit the first
   * item to the page.
   */
  public static void printPaintable(Paintable paintable, float s, int o, 
  int c, int r, boolean blocking) throws Exception {
    PreferenceManager.roaming.setFloat(SCALE, s);
    PreferenceManager.roaming.setInt(ORIENTATION, o);
    if (c > 0) PreferenceManager.roaming.setInt(COLUMNS, c);
    if (r > 0) PreferenceManager.roaming.setInt(ROWS, r);
    printPaintable(paintable, blocking);
  }
  
  public static void printPaintable(Paintable paintable, boolean blocking) throws Exception {
    printPaintable(new Paintable[] { paintable }, blocking);
  }
  
  /**
   * When blocking is false the job is queued on the Swing event thread and this returns at once;
   * otherwise the dialog and printing run on the calling thread.
   */
  public static void printPaintable(final Paintable[] paintable, boolean blocking) throws Exception {
    Runnable runnable = new Runnable() {
      public void run() {
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        PageFormat pageFormat = printerJob.defaultPage();
        Print p = new Print(paintable);
        Paper paper = pageFormat.getPaper();
        // Each margin defaults to the default paper's own margin, e.g. 612-point-wide paper with
        // imageable X 72 and width 468 gives a right margin of 612 - 468 - 72 = 72.
        float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float) paper.getImageableX());
        float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float) paper.getImageableY());
        float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
        float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
        // The imageable size is whatever the margins leave, truncated to whole points by the int
        // cast.
        int imageableWidth = (int) (paper.getWidth() - mright - mleft);
        int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
        paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
        pageFormat.setPaper(paper);
        // The stored value goes to PageFormat.setOrientation, whose accepted values are LANDSCAPE
        // (0), PORTRAIT (1) and REVERSE_LANDSCAPE (2).
        int orientation = PreferenceManager.roaming.getInt(ORIENTATION, 0);
        pageFormat.setOrientation(orientation);
        p.setOrientation(orientation);
        float scale = PreferenceManager.roaming.getFloat(SCALE, -1F);
        // Fit-to-page: an imageable area of 468x648 and a first item of 936x648 give ratios 0.5
        // and 1.0, so the scale is 0.5 and the item fits both ways.
        if (scale <= 0) {
          double pwidth = pageFormat.getImageableWidth();
          double pheight = pageFormat.getImageableHeight();
          double ratiox = pwidth / paintable[0].getWidth();
          double ratioy = pheight / paintable[0].getHeight();
          scale = (float) Math.min(ratiox, ratioy);
        }
        p.setScale(scale);
        p.setColumns(PreferenceManager.roaming.getInt(COLUMNS, 1));
        p.setRows(PreferenceManager.roaming.getInt(ROWS, 1));
        p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, true)); 
        try {
          pageFormat.setOrientation(orientation);
        } catch (IllegalArgumentException e) {
          System.err.println("Unknown Page Orientation " + 
            orientation + " passed to Print.");
        }
        printerJob.setPrintable(new MacProxyPrintable(p), pageFormat);
        // printDialog returns false when the user cancels, and then nothing is printed.
        if (printerJob.printDialog()) {
          try {
            printerJob.print();
          } catch (PrinterException e) {
            e.printStackTrace();
          }
        } else {
          System.out.println("PrintDialog was cancelled");
        }
      }
    };
    if (!blocking) SwingUtilities.invokeLater(runnable);
    else runnable.run();
  }
  
  public Print_old(Paintable[] paintable) {
    setPaintable(paintable);
  }
  
  public int getOrientation() { return orientation; }
  public void setOrientation(int orientation) { this.orientation = orientation; }
  
  public float getScale() { return scale; }
  public void setScale(float scale) { this.scale = scale; } 
  
  public int getColumns() { return columns; }
  public void setColumns(int columns) { this.columns = columns; }
  
  public int getRows() { return rows; }
  public void setRows(int rows) { this.rows = rows; }

  public boolean isCollapseSpace() { return collapseSpace; }
  public void setCollapseSpace(boolean collapseSpace) { this.collapseSpace = collapseSpace; }
  
  public void setPaintable(Paintable[] paintable) { this.paintable = paintable; }
  public Paintable[] getPaintable() { return paintable; }
  
  
  /**
   * The printing system calls this for page indices 0, 1, 2 and so on until it gets NO_SUCH_PAGE;
   * with no items set, no pages exist.
   */
  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
    if (paintable == null) return Printable.NO_SUCH_PAGE;
    
    double cellpadding = 5;
    int ppp = rows * columns;
    // Cell size leaves two paddings between neighbouring cells and one at the edge: 468 points
    // over 2 columns with padding 5 gives (468 - 10 - 5) / 2 = 226.5.
    double cellwidth = (pageFormat.getImageableWidth() - (columns -1) * cellpadding * 2.0 - cellpadding) / (double) columns;
    double cellheight = (pageFormat.getImageableHeight() - (rows - 1) * cellpadding * 2.0 - cellpadding) / (double) rows;
    double printscale = scale;
    double celloffsetx = 0.0, celloffsety = 0.0;
    
    // In a grid, one scale is shared by every cell. It fits the widest and tallest item in the
    // whole array into a cell, so items are the same size on every page.
    if (ppp > 1) {
      int pwidth = paintable[0].getWidth();
      int pheight = paintable[0].getHeight();
      for (int i = 0; i < paintable.length; i++) {
        if (paintable[i].getWidth() > pwidth) pwidth = paintable[i].getWidth();
        if (paintable[i].getHeight() > pheight) pheight = paintable[i].getHeight();
      }
      // With cells of 226.5x643 and a largest item of 300x200, the ratios are 0.755 and 3.215, so
      // the scale is 0.755.
      double ratiox = cellwidth / pwidth;
      double ratioy = cellheight / pheight;
      printscale = Math.min(ratiox, ratioy);
      // Collapsing shrinks each cell to the scaled item plus padding (200*0.755 + 10 = 161 high in
      // the example), which packs the grid toward the top-left; otherwise each cell keeps its full
      // share plus padding (653).
      if (isCollapseSpace()) {
        cellwidth = (pwidth * printscale) + cellpadding * 2.0;
        cellheight = (pheight * printscale) + cellpadding * 2;
      } else {
        cellwidth += cellpadding * 2.0;
        cellheight += cellpadding * 2;
      }
      celloffsetx = cellpadding;
      celloffsety = cellpadding;
    }
    
    // draw print here
    int currow = 0, curcol = 0;
    Graphics2D g = (Graphics2D) graphics;
    
    // turn up the quality!!!!
    g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
    
    // The page's original clip is kept so each cell's clip can be undone after it paints.
    Shape oldclip = g.getClip();
    // With 4 cells per page and 9 items, pages 0 to 2 hold items 0-3, 4-7 and 8, and page 3 starts
    // at 12, which is at least 9, so it does not exist.
    if ((pageIndex * ppp) < paintable.length) {
        int intialpaintable = pageIndex * ppp;
        for (int i = intialpaintable; i < intialpaintable+ppp && i < paintable.length; i++) {
            AffineTransform oldt = g.getTransform();
            AffineTransform at;
            Paper paper = pageFormat.getPaper();
            // For orientation 0 the x translation is the paper's bottom margin, not the imageable
            // X; for other orientations the item starts at the imageable origin.
            if (pageFormat.getOrientation() == 0) {
                float f =
                (float) (paper.getWidth()
                - paper.getImageableWidth()
                - paper.getImageableX());
                float mbottom =
                (float) (paper.getHeight()
                - paper.getImageableHeight()
                - paper.getImageableY());
                at =
                AffineTransform.getTranslateInstance(
                mbottom,
                pageFormat.getImageableY());
            } else {
                at =
                AffineTransform.getTranslateInstance(
                pageFormat.getImageableX(),
                pageFormat.getImageableY());
            }
            double offx = 0.0, offy = 0.0;
            // Cells are filled row by row: with 2 columns, successive items get (col,row) of
            // (0,0), (1,0), (0,1), (1,1), and each is shifted by cell size times index plus one
            // padding.
            if (rows > 1 || columns > 1) {
                if (currow >= rows) {
                    currow = 0;
                }
                if (curcol >= columns) {
                    curcol = 0;
                    currow++;
                }
                offx = (cellwidth) * curcol + celloffsetx;
                offy = (cellheight) * currow + celloffsety;
                at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
                curcol++;
            }
            // The scale is applied after the cell offset, so offsets stay in page units while the
            // item is drawn in its own units; a scale of zero or less leaves the item unscaled.
            if (printscale > 0.0) {
                at.concatenate(AffineTransform.getScaleInstance(printscale, printscale));
            }
            
            // The page transform is kept first and the layout is applied after it, so the layout
            // works in the imageable page space the printer supplied.
            AffineTransform newt = new AffineTransform(oldt);
            newt.concatenate(at);
            // Items that report bounds are clipped to a rectangle of that size at their own
            // origin, so anything drawn outside their width and height is cut off.
            if (paintable[i] instanceof HasBounds) {
                HasBounds h = (HasBounds) paintable[i];
                Rectangle2D r = h.getBounds();
                if (ppp == 1) {
                    g.setTransform(newt);
                    g.clip(new Rectangle2D.Double(0.0, 0.0, r.getWidth(), r.getHeight()));
                } else {
                    // In a grid, the clip is also set after the cell transform, so it is in
                    // the paintable's own units for either orientation.
                    g.setTransform(newt);
                    if (pageFormat.getOrientation() == 0) {
                        g.clip(
                        new Rectangle2D.Double(
                        0.0,
                        0.0,
                        r.getWidth(),
                        r.getHeight()));
                    } else {
                        g.clip(
                        new Rectangle2D.Double(
                        0.0,
                        0.0,
                        r.getWidth(),
                        r.getHeight()));
                    }
                    g.setTransform(newt);
                }
            } else {
                g.setTransform(newt);
            }
            
            paintable[i].paint(g, true);
            // The transform and clip are restored so the next cell starts from the page's base state.
            g.setTransform(oldt);
            g.setClip(oldclip);
        }
        return Printable.PAGE_EXISTS;
    } else {
      return Printable.NO_SUCH_PAGE;
    }
  }
  
  /**
   * Lays out items like print, but sizes grid cells from the first item only. In a grid it clips
   * before the item's transform is set, and only the transform is restored after each item.
   */
  public int print_bu(Graphics graphics, PageFormat pageFormat, int pageIndex) {
    if (paintable == null) return Printable.NO_SUCH_PAGE;
    
    double cellpadding = 5;
    int ppp = rows * columns;
    double cellwidth = (pageFormat.getImageableWidth() - (columns -1) * cellpadding * 2.0 - cellpadding) / (double) columns;
    double cellheight = (pageFormat.getImageableHeight() - (rows - 1) * cellpadding * 2.0 - cellpadding) / (double) rows;
    double printscale = scale;
    double celloffsetx = 0.0, celloffsety = 0.0;
    
    if (ppp > 1) {
      int pwidth = paintable[0].getWidth();
      int pheight = paintable[0].getHeight();
      // Only the first item's size sets the grid scale here, so a larger later item can overflow
      // its cell.
      double ratiox = cellwidth / pwidth;
      double ratioy = cellheight / pheight;
      printscale = Math.min(ratiox, ratioy);
      if (isCollapseSpace()) {
        cellwidth = (pwidth * printscale) + cellpadding * 2.0;
        cellheight = (pheight * printscale) + cellpadding * 2;
      } else {
        cellwidth += cellpadding * 2.0;
        cellheight += cellpadding * 2;
      }
      celloffsetx = cellpadding;
      celloffsety = cellpadding;
    }
    
    // draw print here
    int currow = 0, curcol = 0;
    Graphics2D g = (Graphics2D) graphics;
    
    // turn up the quality!!!!
    g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
    
    if ((pageIndex * ppp) < paintable.length) {
        int intialpaintable = pageIndex * ppp;
        for (int i = intialpaintable; i < intialpaintable+ppp && i < paintable.length; i++) {
            AffineTransform oldt = g.getTransform();
            AffineTransform at;
            Paper paper = pageFormat.getPaper();
            if (pageFormat.getOrientation() == 0) {
                float f =
                (float) (paper.getWidth()
                - paper.getImageableWidth()
                - paper.getImageableX());
                float mbottom =
                (float) (paper.getHeight()
                - paper.getImageableHeight()
                - paper.getImageableY());
                at =
                AffineTransform.getTranslateInstance(
                mbottom,
                pageFormat.getImageableY());
            } else {
                at =
                AffineTransform.getTranslateInstance(
                pageFormat.getImageableX(),
                pageFormat.getImageableY());
            }
            double offx = 0.0, offy = 0.0;
            if (rows > 1 || columns > 1) {
                if (currow >= rows) {
                    currow = 0;
                }
                if (curcol >= columns) {
                    curcol = 0;
                    currow++;
                }
                offx = (cellwidth) * curcol + celloffsetx;
                offy = (cellheight) * currow + celloffsety;
                at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
                curcol++;
            }
            if (printscale > 0.0) {
                at.concatenate(AffineTransform.getScaleInstance(printscale, printscale));
            }
            
            AffineTransform newt = new AffineTransform(oldt);
            newt.concatenate(at);
            if (paintable[i] instanceof HasBounds) {
                HasBounds h = (HasBounds) paintable[i];
                Rectangle2D r = h.getBounds();
                if (ppp == 1) {
                    g.setTransform(newt);
                    g.clip(new Rectangle2D.Double(0.0, 0.0, r.getWidth(), r.getHeight()));
                } else {
                    // Because the item transform is not yet applied, this clip is in the incoming
                    // page coordinates, and for orientations other than 0 the bounds' width and
                    // height are swapped.
                    if (pageFormat.getOrientation() == 0) {
                        g.clip(
                        new Rectangle2D.Double(
                        0.0,
                        0.0,
                        r.getWidth(),
                        r.getHeight()));
                    } else {
                        g.clip(
                        new Rectangle2D.Double(
                        0.0,
                        0.0,
                        r.getHeight(),
                        r.getWidth()));
                    }
                    g.setTransform(newt);
                }
            } else {
                g.setTransform(newt);
            }
            
            paintable[i].paint(g, true);
            g.setTransform(oldt);
        }
        return Printable.PAGE_EXISTS;
    } else {
      return Printable.NO_SUCH_PAGE;
    }
  }
  
  /**
   * Evaluated once when the class loads, from the platform flag and the Java version number.
   */
  private static boolean tiling = WindowManager.usingMac && Misc.getJavaVersion() > 1.39;
  
  /**
   * On Apple or peek print graphics with tiling on, it draws the item as 400x400-pixel bitmaps at
   * 150 pixels per inch; otherwise it paints directly.
   */
  private static void paint(Paintable p, Graphics2D g) {
    // on Mac print graphics, render in 150ppi image tiles and draw those instead.
    String s = g.getClass().getName();
    System.out.println(s);
    // The check is a case-insensitive search of the Graphics implementation's class name.
    boolean b = s.toLowerCase().indexOf("apple") != -1 || s.toLowerCase().indexOf("peekgraphics") != -1;
    if (tiling && b) {
      float resolution = 150;
      // Width and height are converted from points to inches, e.g. 612 points gives 8.5 inches.
      float w = p.getWidth() / 72f, h = p.getHeight() / 72f;
      int imageHeight = 400;
      int imageWidth = 400;
      Rectangle2D imageRect = new Rectangle2D.Double(0, 0, imageWidth, imageHeight);
      // Each tile covers 400/150, about 2.667 inches (192 points).
      float biW = imageWidth / resolution, biH = imageHeight / resolution;
      // Tiles step 0.05 inch less than their size so neighbours overlap. 8.5 inches gives tiles at
      // x = 0, 2.617, 5.233 and 7.85, which is four columns.
      for (double y = 0; y < h; y += (biH - .05)) {
        for (double x = 0; x < w; x += (biW - .05)) {
          // The image is paired with checkinImage at the end of each tile so the buffer is handed
          // back once it has been drawn.
          BufferedImage bi = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);
          Graphics2D g2 = bi.createGraphics();
          Rectangle2D tileRect = new Rectangle2D.Double(72 * x, 72 * y, 72 * biW, 72 * biH);
          g2.setTransform(new AffineTransform());
          // Clear composite wipes the whole buffer to transparent so nothing from earlier drawing
          // shows through; SrcOver then restores normal blending for the item.
          g2.setComposite(AlphaComposite.Clear);
          g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g2.setComposite(AlphaComposite.SrcOver);
          // Maps the tile's 192-point region of the item onto the 400-pixel image, which gives the
          // 150-per-inch density.
          g2.setTransform(AffineTransformUtils.createTransform(tileRect, imageRect));
          p.paint(g2, false);
          // The bitmap is drawn back into the page at the same region it was rendered from, so the
          // tiles reassemble the item in place.
          VisualComponent.drawImage(g, bi, tileRect, null);
          g2.dispose();
          bi.flush();
          ImageUtilities.checkinImage(bi);
        }
      }
    } else {
      p.paint(g, false);
    }
  }
  /**
   * Writes the imageable width, height and origin of a page format to standard output.
   */
  private void outPageFormatProperties(PageFormat pageFormat) {
    System.out.println("**********Page Properties**********");
    System.out.println(
      "pageFormat.getImageableWidth()="
        + pageFormat.getImageableWidth());
    System.out.println(
      "pageFormat.getImageableHeight()="
        + pageFormat.getImageableHeight());
    System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
    System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
  }
}
