/*
 * Prints an array of Paintable objects through the Java print API, either one per page or several
 * in a rows-by-columns grid on each page. The static printPaintable methods first save any given
 * settings to the roaming preferences. Then, on the Swing event thread, they read margins,
 * orientation, scale, grid size and collapse-space back from those preferences, apply them to the
 * printer job's default PageFormat and to a Print object, and show the print dialog. For each page
 * index, print takes the matching slice of the array and builds a translate-then-scale transform
 * on top of the graphics' existing transform for each item. It clips the item to its bounds when
 * it has any, paints it, and restores the transform and clip before the next item.
 */
package com.t4l.print;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.prefs.PreferenceManager;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.SwingUtilities;

public class Print_orginal implements Printable {
	
  /**
   * Items to print, in array order. print fills each page with rows*columns of them, and a null
   * array yields no pages.
   */
  Paintable[] paintable;

  public static float FIT_TO_PAGE = 1.0f;
  public static float HALF_PAGE = .5f;

  /**
   * Keys in PreferenceManager.roaming. The five-argument printPaintable writes scale, orientation,
   * columns and rows, while the margin and collapse-space keys are only read, with defaults taken
   * from the printer's default paper.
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
   * Used by print as the drawing scale only when a page holds a single item; for grids, print
   * computes its own fit-to-cell scale.
   */
  float scale = 1.0f;
  int orientation = PageFormat.LANDSCAPE;
  int columns = 1;
  int rows = 1;
  boolean collapseSpace = true;


  /**
   * Stores the arguments as preferences before printing, so later calls reuse them. Columns or
   * rows of zero or less leave the stored value as it was.
   */
  public static void printPaintable(Paintable paintable, float scale, int orientation, int columns, int rows)
    throws Exception {
    PreferenceManager.roaming.setFloat(SCALE, scale);
    PreferenceManager.roaming.setInt(ORIENTATION, orientation);
    if (columns > 0) PreferenceManager.roaming.setInt(COLUMNS, columns);
    if (rows > 0) PreferenceManager.roaming.setInt(ROWS, rows);
    printPaintable(paintable);
  }

  public static void printPaintable(Paintable paintable)
    throws Exception {
    printPaintable(new Paintable[] { paintable });
  }

  /**
   * Returns at once, because the job setup, dialog and printing run later on the Swing event
   * thread. PrinterException is printed there, not thrown to the caller.
   */
  public static void printPaintable(Paintable[] paintable) throws Exception {
    Runnable runnable = new Runnable() {
      public void run() {
        PrinterJob printJob = PrinterJob.getPrinterJob();
        PageFormat pageFormat = printJob.defaultPage();
        Print p = new Print(paintable);

        Paper paper = pageFormat.getPaper();

        // Set margins
        float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float)paper.getImageableX());
        float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float)paper.getImageableY());
        // The default right margin is the paper width left over after the imageable x and width;
        // for example, 612 wide paper with x 72 and width 468 gives 72.
        float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
        float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));

        // Translates from left/top margins to absolute coords, therefore
        // the right/bottom margins should be absolute coords
        int imageableWidth = (int) (paper.getWidth() - mright - mleft);
        int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);

        // The imageable size is the paper size less both margins, truncated to whole points; with
        // 612 wide paper and 72 point side margins the width is 468.
        paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
        pageFormat.setPaper( paper );

        // load and set page orientation (portrait/landscape)
        int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
        // Orientation is set before the scale is derived, because PageFormat's imageable width and
        // height swap with orientation and the fit ratio below must use the rotated area.
        pageFormat.setOrientation(orientation);
        p.setOrientation(orientation);

        // Load and set the scale.  If none is saved, default to
        // filling the page.

        float scale = PreferenceManager.roaming.getFloat(SCALE, -1);
        // With no stored scale, the first item is fitted to the page by the smaller ratio; for
        // example, a 648x468 area and an 800x600 item give min(0.81, 0.78) = 0.78. Only the first
        // item's size is used.
        if (scale <= 0) {
          double pwidth = pageFormat.getImageableWidth();
          double pheight = pageFormat.getImageableHeight();

          double ratiox = pwidth / paintable[0].getWidth();
          double ratioy = pheight / paintable[0].getHeight();

          scale = (float)Math.min(ratiox, ratioy);
        }
        p.setScale(scale);

        // load the column/rows setting
        p.setColumns(PreferenceManager.roaming.getInt(COLUMNS, 1));
        p.setRows(PreferenceManager.roaming.getInt(ROWS, 1));

        // load the collapse space setting
        p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, true));

        try {
            pageFormat.setOrientation(orientation);
        } catch (IllegalArgumentException iae1) {
            System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
        }
        printJob.setPrintable(p, pageFormat);

        // printDialog returns false when the user cancels, and then nothing is printed.
        if (printJob.printDialog()) {
            try {
                printJob.print();
            }
            catch (PrinterException pe) {
              pe.printStackTrace();
            }
        }
        else {
            System.out.println("PrintDialog was cancelled");
        }
      }
    };
    SwingUtilities.invokeLater(runnable);

  }

  public Print_orginal(Paintable[] paintable) {
    setPaintable(paintable);
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
  }

  public float getScale() {
    return scale;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public int getRows() {
    return rows;
  }

  public void setRows(int rows) {
    this.rows = rows;
  }

  public boolean isCollapseSpace() {
    return collapseSpace;
  }

  public void setCollapseSpace(boolean collapseSpace) {
    this.collapseSpace = collapseSpace;
  }


  public void setPaintable(Paintable[] paintable) {
    this.paintable = paintable;
  }
  public Paintable[] getPaintable() {
    return this.paintable;
  }

  public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
    if(paintable == null) return Printable.NO_SUCH_PAGE;

    double cellpadding = 5.0;
    int ppp = rows * columns;
    // Cells share the imageable area after 10 points between neighbours and 5 at one edge; for
    // example, width 648 in two columns gives (648 - 10 - 5) / 2 = 316.5.
    double cellwidth = (pageFormat.getImageableWidth() - (columns-1)*cellpadding*2.0 - cellpadding) / columns;
    double cellheight = (pageFormat.getImageableHeight() - (rows-1)*cellpadding*2.0 - cellpadding) / rows;

    double printscale = scale;
    double celloffsetx = 0.0;
    double celloffsety = 0.0;

    if (ppp > 1) {
      int pwidth = paintable[0].getWidth();
      int pheight = paintable[0].getHeight();

      double ratiox = cellwidth / pwidth;
      double ratioy = cellheight / pheight;

      printscale = Math.min(ratiox, ratioy);

      // Collapsing shrinks each cell to the scaled item plus padding, so items sit close together.
      // For example, a 400x300 item in 316.5x226.5 cells scales by 0.755, and the cells become
      // 312x236.5. Otherwise the padding is added to the computed cell size.
      if (isCollapseSpace()) {
        cellwidth = pwidth*printscale + cellpadding*2;
        cellheight = pheight*printscale + cellpadding*2;

      }
      else {
        cellwidth += cellpadding*2;
        cellheight += cellpadding*2;
      }
      celloffsetx = cellpadding;
      celloffsety = cellpadding;


    }

    int currow = 0;
    int curcol = 0;

    // Pages take ppp consecutive items. For example, five items in a 2x2 grid give page 0 with
    // items 0-3, page 1 with item 4, and no page 2.
    if(pageIndex * ppp < paintable.length) {
      Graphics2D g = (Graphics2D)graphics;
      for (int i=0; i<ppp && pageIndex * ppp + i < paintable.length; i++) {
        // The transform and clip are restored after each item, so every item starts from the
        // page's own state and clips do not accumulate.
        AffineTransform oldt = g.getTransform();
        Shape oldClip = g.getClip();

        Paper paper = pageFormat.getPaper();

        AffineTransform at;

        // adjust for difference in left/top and top/left orientations
        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
          float f = (float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
          float mbottom = (float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
          at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
        }
        else {
          at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
        }

        double offx = 0.0;
        double offy = 0.0;
        // Fills the grid row by row: in a 2x2 grid, items 0 to 3 land at (col,row) 0,0 1,0 0,1
        // 1,1, each offset by cell size times its index plus 5 points of padding.
        if (rows > 1 || columns > 1) {
          // if showing multiple pages, offset each one into its cell.
          // start over at the first row when the page is full
          if (currow >= rows) currow = 0;
          // row is full -- go to next row
          if (curcol >= columns) {
            curcol = 0;
            currow++;
          }
          offx = cellwidth*curcol + celloffsetx;
          offy = cellheight*currow + celloffsety;
          at.concatenate(AffineTransform.getTranslateInstance(offx,offy));
          curcol++;
        }


        // Scaling comes after the translation, so offsets are in page units while the item paints
        // in its own units. A scale of zero or less leaves the item unscaled.
        if (printscale > 0.0) {
          at.concatenate(AffineTransform.getScaleInstance(printscale, printscale));
        }

        // Built on the graphics' existing transform, so the printer's own device mapping is kept.
        AffineTransform newt = new AffineTransform(oldt);
        newt.concatenate(at);

        // Items with bounds are clipped to their width and height at the origin, in scaled
        // coordinates, so they cannot paint into neighbouring cells.
        if (paintable[pageIndex * ppp + i] instanceof HasBounds) {
          HasBounds h = (HasBounds)paintable[pageIndex * ppp + i];
          Rectangle2D r = h.getBounds();
          // Each paintable is clipped in its own scaled coordinates, after the transform changes.
          if (ppp==1) {
            g.setTransform(newt);
            g.clip(new Rectangle2D.Double(0,0,
                                        r.getWidth(), r.getHeight()));

          }
          else {
            g.setTransform(newt);
            if (pageFormat.getOrientation() == PageFormat.LANDSCAPE)
              g.clip(new Rectangle2D.Double(0,0,
                                          r.getWidth(), r.getHeight()));
            else
              g.clip(new Rectangle2D.Double(0,0,
                                          r.getWidth(), r.getHeight()));
          }
        }
        else {
          g.setTransform(newt);
        }


        paintable[pageIndex * ppp + i].paint(g, false);

        g.setTransform(oldt);
        g.setClip(oldClip);
      }

      return Printable.PAGE_EXISTS;
    }
    return Printable.NO_SUCH_PAGE;

  }

  /**
   * Writes the imageable position and size to standard output.
   */
  private void outPageFormatProperties(PageFormat pageFormat) {
    System.out.println("**********Page Properties**********");
    System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
    System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
    System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
    System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
  }

}
