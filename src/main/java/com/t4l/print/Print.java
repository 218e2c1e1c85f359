/*
 * Prints one or more Paintables through the java.awt.print API. The static printPaintable
 * overloads store the layout choices in PreferenceManager.roaming, copy the caller's array and
 * build a job that either runs on the caller's thread or on a new thread. That job shows the print
 * dialog. On one platform check it pre-renders VisualCanvas entries into pooled images. It then
 * builds a PageFormat from the stored margins and orientation, picks a scale and configures a
 * Print instance, which PrinterJob drives through MacProxyPrintable. Print lays out rows*columns
 * paintables per page, either fitted to grid cells or at a fixed scale via print_scaling.
 * releasePrintResources returns pooled images and closes the monitor.
 */
package com.t4l.print;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.resources.Messages;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 *
 * A printable class.
 *
 */
public class Print implements Printable {
    /**
     * Paintables in page order: page n holds indices n*rows*columns up to the next page's start. A
     * null array makes both print methods report NO_SUCH_PAGE.
     */
    Paintable paintable[];
    public static float FIT_TO_PAGE = 1.0F;
    public static float HALF_PAGE = 0.5F;
    /**
     * Preference keys read by the print job from PreferenceManager.roaming; SCALE, ORIENTATION,
     * COLUMNS and ROWS are also written by the five-argument printPaintable.
     */
    public static String SCALE = "print.pageformat.scale";
    public static String SCALING = "print.pageformat.scaling";
    public static String SCALETOFITPAGE = "print.pageformat.scaletofitpage";
    public static String SCALETOHALFPAGE = "print.pageformat.scaletohalfpage";
    public static String ORIENTATION = "print.pageformat.orientation";
    public static String MARGIN_TOP = "print.pageformat.margin.top";
    public static String MARGIN_BOTTOM = "print.pageformat.margin.bottom";
    public static String MARGIN_LEFT = "print.pageformat.margin.left";
    public static String MARGIN_RIGHT = "print.pageformat.margin.right";
    public static String COLUMNS = "print.pageformat.columns";
    public static String ROWS = "print.pageformat.rows";
    public static String COLLAPSESPACE = "print.pageformat.collapsespace";

    /**
     * Factor applied only by print_scaling; the job sets it from the SCALE preference, or from a
     * fit-to-page ratio when that preference is zero or negative.
     */
    float scale = 1.0F;
    /**
     * Stored and returned only; both print methods read the orientation from the PageFormat
     * instead.
     */
    int orientation = 0;
    /**
     * Columns and rows form the per-page grid; their product is the paintable count per page and
     * they divide the imageable area, so both are expected to be at least 1.
     */
    int columns = 1;
    int rows = 1;
    /**
     * Used only by the non-scaling path in print.
     */
    boolean collapseSpace = true;
    /**
     * Checked for cancellation before each paintable is drawn and advanced to the paintable's
     * index.
     */
    FeedbackMonitor feedbackMonitor;
    /**
     * When true, print delegates to print_scaling.
     */
    boolean scaling = true;

    /**
     * Print a paintable given a scale and orientation.
     *
     * @param paintable
     */
    public static void printPaintable(Paintable paintable, float s, int o, int c, int r, boolean blocking) throws Exception {
        // The values are written to the roaming preferences, so later jobs that read preferences
        // reuse them. Columns and rows are stored only when positive; otherwise the previously
        // stored values stay. A scale of zero or less is stored as is and makes the job compute a
        // fit-to-page scale.
        PreferenceManager.roaming.setFloat(SCALE, s);
        PreferenceManager.roaming.setInt(ORIENTATION, o);
        if (c > 0) {
            PreferenceManager.roaming.setInt(COLUMNS, c);
        }
        if (r > 0) {
            PreferenceManager.roaming.setInt(ROWS, r);
        }
        printPaintable(paintable, blocking);
    }

    public static void printPaintable(Paintable paintable, boolean blocking) throws Exception {
        // A single paintable is wrapped in a one-element array.
        printPaintable(new Paintable[]{paintable}, blocking);
    }

    public static void printPaintable(final Paintable[] p, boolean blocking) throws Exception {
        // No owner is passed, so no feedback monitor is shown.
        printPaintable(null, p, blocking);
    }

    /**
     * Print paintables given the preferences.
     *
     * @param p
     */
    public static void printPaintable(final ApplicationFrame owner, final Paintable[] p, final boolean blocking) throws Exception {
        // The job may replace VisualCanvas entries with image paintables, so it works on a copy
        // and leaves the caller's array untouched. checkedOut marks the entries that hold pooled
        // images, which releasePrintResources must return.
        final Paintable[] paintable = new Paintable[p.length];
        final boolean[] checkedOut = new boolean[p.length];
        for (int i = 0; i < p.length; i++) {
            paintable[i] = p[i];
        }
        // All work, the print dialog included, runs inside this runnable. In non-blocking mode it
        // runs on a new thread, so the caller returns at once and any exception surfaces on that
        // thread.
        Runnable runnable = new Runnable() {
            public void run() {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                boolean printed = false;
                try {
                    // printDialog returns false when the user cancels; the else branch then only
                    // logs, since nothing has been checked out and no monitor exists yet.
                    printed = printerJob.printDialog();
                } catch (UnsatisfiedLinkError t) {
                    // An UnsatisfiedLinkError whose message is "getDefaultPrinterName" becomes a
                    // localized RuntimeException when OSTricks.usingWindows is set; any other link
                    // error is rethrown unchanged.
                    if (t.getMessage().equals("getDefaultPrinterName") && OSTricks.usingWindows) {
                        throw new RuntimeException(Messages.getString("Print.WindowsNoPrinterError"));
                    } else {
                        throw t;
                    }
                }
                if (printed) {
                    FeedbackMonitor feedbackMonitor = null;
                    // A progress monitor appears only for non-blocking jobs that have an owner
                    // frame.
                    if (!blocking && owner != null) {
                        feedbackMonitor = owner.showFeedbackMonitor(Messages.getString("Print.DialogTitle"), Messages.getString("Print.DialogTitle"));
                    }
                    if (feedbackMonitor != null) {
                        try {
                            Thread.sleep(250); // sleep a little so the awt
                            // system can do its
                            // thing.
                        } catch (InterruptedException ex) {
                            Thread.yield();
                        }
                        // Progress runs from 0 to the paintable count, one step per paintable.
                        feedbackMonitor.setMaximum(paintable.length);
                    }
                    if (paintable.length > 0) {
                        // Only when OSTricks.usingMac is set and usingTigerOrLater is not, each
                        // VisualCanvas is painted into a pooled ARGB image of its own size and
                        // replaced by a BufferedImagePaintable. Cancelling between items releases
                        // the images already checked out before throwing.
                        if (OSTricks.usingMac && !OSTricks.usingTigerOrLater) {
                            for (int i = 0; i < paintable.length; i++) {
                                if (feedbackMonitor != null) {
                                    if (feedbackMonitor.isCancelled()) {
                                        releasePrintResources(paintable, checkedOut, feedbackMonitor);
                                        throw new UserCancelledException();
                                    }
                                    feedbackMonitor.setNote(Messages.getString("Print.DialogMessagePrepping1") + (i + 1) + Messages.getString("Print.DialogMessagePrepping2") + paintable.length);
                                    feedbackMonitor.setProgress(i);
                                }
                                if (paintable[i] instanceof VisualCanvas) {
                                    VisualCanvas vc = (VisualCanvas) paintable[i];
                                    // Records the cache state so that cache() is called again
                                    // after painting only if the canvas was cached before.
                                    boolean isCached = vc.isCached();
                                    BufferedImage b = ImageUtilities.checkoutImage(vc.getWidth(), vc.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
                                    Graphics2D g = b.createGraphics();
                                    vc.paint(g, true);
                                    g.dispose();
                                    paintable[i] = new BufferedImagePaintable(b);
                                    // Marks the slot so that releasePrintResources checks this
                                    // image back into the ImageUtilities pool.
                                    checkedOut[i] = true;
                                    if (isCached) {
                                        vc.cache();
                                    }
                                }
                            }
                        }
                    }
                    if (feedbackMonitor != null) {
                        if (paintable.length == 1) {
                            feedbackMonitor.setNote(Messages.getString("Print.DialogMessagePrintingPage"));
                        } else {
                            feedbackMonitor.setNote(Messages.getString("Print.DialogMessagePrintingPages"));
                        }
                    }
                    PageFormat pageFormat = printerJob.defaultPage();
                    Print p = new Print(paintable);
                    Paper paper = pageFormat.getPaper();
                    // Stored margins default to the printer's default paper margins, with right
                    // and bottom derived as paper size minus imageable extent minus origin. For
                    // example, on paper 612 wide with imageable x 72 and width 468, the right
                    // margin is 72 and the new imageable width is (int)(612-72-72)=468; the
                    // fractions are truncated.
                    float mleft = PreferenceManager.roaming.getFloat(MARGIN_LEFT, (float) paper.getImageableX());
                    float mtop = PreferenceManager.roaming.getFloat(MARGIN_TOP, (float) paper.getImageableY());
                    float mright = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
                    float mbottom = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
                    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
                    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
                    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
                    pageFormat.setPaper(paper);
                    // Orientation defaults to LANDSCAPE when no preference is stored.
                    int orientation = PreferenceManager.roaming.getInt(ORIENTATION, PageFormat.LANDSCAPE);
                    pageFormat.setOrientation(orientation);
                    p.setOrientation(orientation);
                    // With no positive stored scale, the first paintable is fitted to the
                    // imageable area using the smaller of the two ratios. For example, a 648x468
                    // area and an 800x600 paintable give min(0.81, 0.78)=0.78. This branch reads
                    // paintable[0], so it needs at least one paintable.
                    float scale = PreferenceManager.roaming.getFloat(SCALE, -1f);
                    if (scale <= 0f) {
                        double pwidth = pageFormat.getImageableWidth();
                        double pheight = pageFormat.getImageableHeight();
                        double ratiox = pwidth / paintable[0].getWidth();
                        double ratioy = pheight / paintable[0].getHeight();
                        scale = (float) Math.min(ratiox, ratioy);
                    }
                    p.setScale(scale);
                    p.setScaling(PreferenceManager.roaming.getBoolean(SCALING, true));
                    p.setColumns(PreferenceManager.roaming.getInt(COLUMNS, 1));
                    p.setRows(PreferenceManager.roaming.getInt(ROWS, 1));
                    p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, true));
                    try {
                        pageFormat.setOrientation(orientation);
                    } catch (IllegalArgumentException e) {
                        System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
                    }
                    // PrinterJob calls print with increasing page indices until it returns
                    // NO_SUCH_PAGE.
                    printerJob.setPrintable(new MacProxyPrintable(p), pageFormat);
                    try {
                        // setFeedbackMonitor throws UserCancelledException if the user has already
                        // cancelled; the finally block still releases resources before that
                        // exception propagates.
                        p.setFeedbackMonitor(feedbackMonitor);
                        try {
                            Thread.sleep(250); // sleep a little so the awt
                            // system can do its
                            // thing.
                        } catch (InterruptedException ex) {
                            Thread.yield();
                        }
                        printerJob.print();
                    } catch (PrinterException e) {
                        // A PrinterException is only logged. On every outcome, the finally block
                        // returns the checked-out images and hides the monitor.
                        e.printStackTrace();
                    } finally {
                        System.out.println("Closing progress dialog");
                        releasePrintResources(paintable, checkedOut, feedbackMonitor);
                    }
                } else {
                    System.out.println("PrintDialog was cancelled");
                }
            }
        };
        if (!blocking) {
            Thread t = new Thread(runnable);
            t.start();
        } else {
            runnable.run();
        }
    }

    /**
     * When printing using the progress monitor you need to call this method.
     *
     * @param feedbackMonitor
     */
    protected void setFeedbackMonitor(FeedbackMonitor feedbackMonitor) {
        // If the monitor is already cancelled, printing is aborted before any page is drawn.
        // Otherwise its range is reset to the paintable count and it is shown in determinate mode.
        this.feedbackMonitor = feedbackMonitor;
        if (feedbackMonitor != null) {
            if (feedbackMonitor.isCancelled()) {
                throw new UserCancelledException();
            }
            feedbackMonitor.setMaximum(paintable.length);
            if (!feedbackMonitor.isVisible()) {
                feedbackMonitor.setVisible(true);
            }
            feedbackMonitor.setIndeterminate(false);
        }
    }

    /**
     * Construct a Print object given an array of paintables to print.
     *
     * @param paintable
     */
    public Print(Paintable[] paintable) {
        // The array is kept as given, not copied.
        setPaintable(paintable);
    }

    /**
     * Returns the page orientation.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the page orientation.
     */
    public void setOrientation(int o) {
        orientation = o;
    }

    /**
     * Gets the current scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * Sets the scale.
     *
     * @param s The scale used to scale the picture when printed
     */
    public void setScale(float s) {
        scale = s;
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

    public boolean isScaling() {
        return scaling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    /**
     * Set the paintables to print
     *
     * @param paintable the paintables to print
     */
    public void setPaintable(Paintable[] paintable) {
        this.paintable = paintable;
    }

    /**
     * Returns the paintables to print
     */
    public Paintable[] getPaintable() {
        return paintable;
    }

    /**
     * Fit-to-cell layout: each paintable is scaled to fill its grid cell while keeping its aspect
     * ratio, and is centered in the cell. The scale field is ignored here.
     */
    public int print(Graphics _g, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }
        if (scaling) {
            return print_scaling(_g, pageFormat, pageIndex);
        }
        final double cellpadding = 5;
        // ppp is the number of paintables per page.
        int ppp = rows * columns;
        double cellwidth = pageFormat.getImageableWidth() / (double) columns;
        double cellheight = pageFormat.getImageableHeight() / (double) rows;
        int currow = 0, curcol = 0;

        // Cells shrink to the aspect of the largest width and largest height across all
        // paintables, not just those on this page. For example, a 500x400 area with a 2x2 grid
        // gives 250x200 cells; with a 100x100 maximum, the ratio is min(2.5, 2)=2, so the cells
        // become 200x200.
        if (isCollapseSpace()) {
            int maxwidth = 0, maxheight = 0;
            for (int i = 0; i < paintable.length; i++) {
                if (paintable[i].getWidth() > maxwidth) {
                    maxwidth = paintable[i].getWidth();
                }
                if (paintable[i].getHeight() > maxheight) {
                    maxheight = paintable[i].getHeight();
                }
            }
            final double cellratio = Math.min(cellwidth / (double) maxwidth, cellheight / (double) maxheight);
            cellwidth = maxwidth * cellratio;
            cellheight = maxheight * cellratio;
        }
        double ix = pageFormat.getImageableX();
        double iy = pageFormat.getImageableY();

        Paper paper = pageFormat.getPaper();
        // In landscape, the paper's bottom margin is used as the x origin instead of the imageable
        // x.
        if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
            double mbottom = (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
            ix = mbottom;
        }
        Graphics2D g = (Graphics2D) _g;
        g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
        // A page exists only when its first index falls inside the array. For example, 5
        // paintables in a 2x2 grid give pages 0 and 1, and page 1 holds only index 4.
        if (pageIndex * ppp < paintable.length) {
            int intialpaintable = pageIndex * ppp;
            for (int i = intialpaintable; i < intialpaintable + ppp && i < paintable.length; i++) {
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    if (i >= feedbackMonitor.getProgress()) {
                        feedbackMonitor.setProgress(i);
                    }
                }
                double cx = ix + (curcol * cellwidth);
                double cy = iy + (currow * cellheight);
                Paintable p = paintable[i];
                boolean isCached = false;
                // The component is uncached before painting; cache() is called again afterwards
                // only if it was cached before.
                if (p instanceof VisualComponent) {
                    isCached = ((VisualComponent) p).isCached();
                    ((VisualComponent) p).uncache();
                }
                Rectangle2D bounds;
                boolean useUpperLeft;
                // HasBounds paintables use their own bounds as the source rectangle and paint with
                // useUpperLeft false. Others use (0,0,width,height) and paint with true.
                if (p instanceof HasBounds) {
                    bounds = ((HasBounds) p).getBounds();
                    useUpperLeft = false;
                } else {
                    useUpperLeft = true;
                    bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
                }
                AffineTransform oldTransform = g.getTransform();
                // The cell is inset by the padding at its top and left, and its width and height
                // shrink by one padding.
                Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy + cellpadding, cellwidth - cellpadding, cellheight - cellpadding);
                double centerX = cellRect.getCenterX();
                double centerY = cellRect.getCenterY();
                // The bounds are fitted into the padded cell and centered. For example, a cell of
                // 200x200 gives a 195x195 rectangle; bounds of 100x50 then scale by 1.95 to
                // 195x97.5, centered vertically.
                double scale = Math.min(cellRect.getWidth() / bounds.getWidth(), cellRect.getHeight() / bounds.getHeight());
                double pwidth = scale * bounds.getWidth();
                double pheight = scale * bounds.getHeight();
                Rectangle2D newRect = new Rectangle2D.Double(centerX - pwidth / 2.0, centerY - pheight / 2.0, pwidth, pheight);
        AffineTransform newTransform = new AffineTransform(oldTransform);
                // The bounds-to-cell mapping is composed onto the existing device transform. The
                // clip is then applied in source coordinates, and both the clip and the transform
                // are restored after painting.
                newTransform.concatenate(AffineTransformUtils.createTransform(bounds, newRect));
                g.setTransform(newTransform);
                Shape oldClip = g.getClip();
                g.clip(bounds);
                p.paint(g, useUpperLeft);
                g.setClip(oldClip);
                g.setTransform(oldTransform);
                if (isCached) {
                    ((VisualComponent) p).cache();
                }
                // The grid position advances row-major and wraps back to the first row after the
                // last cell. A 1x1 grid always stays at 0,0.
                if (rows > 1 || columns > 1) {
                    curcol++;
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }
                    if (currow >= rows) {
                        currow = 0;
                    }
                }
            }
            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Fixed-scale layout: each paintable is drawn at the grid cell's origin with the scale field
     * applied, without fitting to the cell.
     */
    public int print_scaling(Graphics _g, PageFormat pageFormat, int pageIndex) {
        if (paintable == null) {
            return NO_SUCH_PAGE;
        }

        final double cellpadding = 5;
        int ppp = rows * columns;
        // Cell size is the imageable extent minus two paddings per gap between cells and one extra
        // padding, divided by the cell count. For example, a width of 468 with 3 columns gives
        // (468-20-5)/3, about 147.67.
        double cellwidth = ((pageFormat.getImageableWidth() - ((columns - 1) * cellpadding * 2) - cellpadding) / (double) columns);
        double cellheight = ((pageFormat.getImageableHeight() - ((rows - 1) * cellpadding * 2) - cellpadding) / (double) rows);
        final double printscale = scale;
        double celloffsetx = 0d;
        double celloffsety = 0d;
        int currow = 0, curcol = 0;

        Graphics2D g = (Graphics2D) _g;
        g.setRenderingHint(VisualComponent.KEY_RESOLUTION, VisualComponent.VALUE_RESOLUTION_QUALITY);
        if ((pageIndex * ppp) < paintable.length) {
            int intialpaintable = pageIndex * ppp;

            for (int i = intialpaintable; i < intialpaintable + ppp && i < paintable.length; i++) {
                if (feedbackMonitor != null) {
                    if (feedbackMonitor.isCancelled()) {
                        throw new UserCancelledException();
                    }
                    if (i >= feedbackMonitor.getProgress()) {
                        feedbackMonitor.setProgress(i);
                    }
                }
                // No uncache is done here; cache() is only called again afterwards when the
                // component was cached before.
                boolean isCached = false;
                if (paintable[i] instanceof VisualComponent) {
                    isCached = ((VisualComponent) paintable[i]).isCached();
                }
                AffineTransform oldt = g.getTransform();
                Shape oldClip = g.getClip();
                AffineTransform at;
                Paper paper = pageFormat.getPaper();
                // In landscape, the paper's bottom margin serves as the x origin, as in print.
                if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                    float f = (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
                    float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
                    at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());
                } else {
                    at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());
                }
                double offx = 0, offy = 0;
                // The column and row wrap before use, and the column advances after the offset is
                // computed. For a 1x1 grid, no offset is added.
                if (rows > 1 || columns > 1) {
                    if (currow >= rows) {
                        currow = 0;
                    }
                    if (curcol >= columns) {
                        curcol = 0;
                        currow++;
                    }
                    offx = (cellwidth * curcol) + celloffsetx;
                    offy = (cellheight * currow) + celloffsety;
                    at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
                    curcol++;
                }
                // A scale of zero or less leaves the paintable unscaled. A VisualCanvas scale is
                // converted to 72 dpi; for example, a scale of 0.5 at resolution 144 gives 0.25.
                if (printscale > 0) {
                    if (paintable[i] instanceof VisualCanvas) {
                        // convert the canvas resolution to 72 dpi
                        VisualCanvas vc = (VisualCanvas) paintable[i];
                        double res = vc.getResolution();
                        double newscale = printscale * (72.0 / res);
                        at.concatenate(AffineTransform.getScaleInstance(newscale, newscale));
                    } else {
                        at.concatenate(AffineTransform.getScaleInstance(printscale, printscale));
                    }
                }
                AffineTransform newt = new AffineTransform(oldt);
                newt.concatenate(at);
                // HasBounds paintables are clipped to their width and height at the translated,
                // scaled origin. Both kinds paint with useUpperLeft false.
                if (paintable[i] instanceof HasBounds) {
                    HasBounds h = (HasBounds) paintable[i];
                    Rectangle2D r = h.getBounds();
                    g.setTransform(newt);
                    g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
                } else {
                    g.setTransform(newt);
                }
                paintable[i].paint(g, false);
                g.setTransform(oldt);
                g.setClip(oldClip);
                if (isCached) {
                    ((VisualComponent) paintable[i]).cache();
                }
            }
            return PAGE_EXISTS;
        } else {
            return NO_SUCH_PAGE;
        }
    }

    /**
     * Checks every pooled image marked in checkedOut back into ImageUtilities, then finishes and
     * hides the monitor if there is one. It is called both on cancellation and after printing.
     */
    private static void releasePrintResources(Paintable[] paintable, boolean[] checkedOut, FeedbackMonitor feedbackMonitor) {
        for (int i = 0; i < paintable.length; i++) {
            if (checkedOut[i] && paintable[i] instanceof BufferedImagePaintable) {
                ImageUtilities.checkinImage(((BufferedImagePaintable) paintable[i]).getBufferedImage());
            }
        }
        if (feedbackMonitor != null) {
            feedbackMonitor.finish();
            feedbackMonitor.setVisible(false);
        }
    }

    /**
     * Writes the imageable origin and size of the given PageFormat to standard output.
     */
    private void outPageFormatProperties(PageFormat pageFormat) {
        System.out.println("**********Page Properties**********");
        System.out.println("pageFormat.getImageableWidth()="
                + pageFormat.getImageableWidth());
        System.out.println("pageFormat.getImageableHeight()="
                + pageFormat.getImageableHeight());
        System.out.println("pageFormat.getImageableX()="
                + pageFormat.getImageableX());
        System.out.println("pageFormat.getImageableY()="
                + pageFormat.getImageableY());
    }
}
