/*
 * Stamps one brush image, or a cycling sequence of them, along line segments onto a Graphics2D.
 * init copies the source image into an ARGB canvas whose size sets the size of a transparent
 * layer. Each filter call rebuilds that layer and walks the segment one pixel at a time. It places
 * a stamp every spacing pixels of accumulated travel, in default, scatter or kaleidoscope mode,
 * then draws the layer onto the target with pressure as alpha. totalDistance carries over between
 * calls, so stamp spacing continues from one segment to the next until reset or init runs.
 */
package com.t4l.raster.paint;

import com.t4l.ib.painttools.Painter;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * This class paints brush images along a stroke, one every spacing pixels of travel
 */
public class BitmapBrushPainter extends Painter {

  /**
   * Images stamped in turn; currentBrush indexes the next one and wraps to 0 after the last.
   */
  BufferedImage[] brushImage;
  int currentBrush = 0;
  int brushWidth, brushHeight;
  /**
   * Alpha used with the composite rule when the finished layer is drawn;
   * AlphaComposite.getInstance rejects values outside 0 to 1.
   */
  float pressure;
  /**
   * Pixels of travel between stamps, used as the modulus in filter.
   */
  float spacing;
  boolean rotate = false;
  /**
   * Pixels travelled since the last init or reset, kept across filter calls so stamps stay evenly
   * spaced between segments.
   */
  double totalDistance;
  boolean kaleidoscope = false;
  /**
   * Canvas size; every layer is made this size, and the kaleidoscope mirrors stamps around its
   * center.
   */
  int canvasWidth, canvasHeight;
  /**
   * Holds one of the MODE_ constants; any other value falls through to the default stamping case.
   */
  private int currentMode = 0;
  final public static int MODE_DEFAULT = 0;
  final public static int MODE_SCATTER = 1;
  final public static int MODE_KALEIDOSCOPE = 2;

  private BufferedImage canvas;
  private BufferedImage layer;
  private Paint brushColor;

  /**
   * Top-left corners stamped during the current filter call; it is recreated on each call, so only
   * repeats within one segment are skipped.
   */
  Vector pointsVector;
  Point points;

  public BitmapBrushPainter(BufferedImage image, BufferedImage brush, float pressure, float spacing, boolean rotate) {
    brushImage = new BufferedImage[1];
    brushImage[0] = brush;
    brushColor = null;
    init(image, pressure, spacing, rotate);
  }

  /**
   * The array is used as given and needs at least one element, because init reads brushImage[0].
   */
  public BitmapBrushPainter(BufferedImage image, BufferedImage[] brushes, float pressure, float spacing, boolean rotate) {
    brushImage = brushes;
    init(image, pressure, spacing, rotate);
  }

  /**
   * Re-runs init with the current settings, which also zeroes totalDistance and currentBrush and
   * rebuilds the canvas and layer.
   */
  public void updateCanvas(BufferedImage image) {
    init(image, pressure, spacing, rotate);
  }

  private void init(BufferedImage image, float pressure, float spacing, boolean rotate) {
    this.pressure = pressure;
    this.spacing = spacing;
    this.rotate = rotate;
    currentBrush = 0;
    // The stamp size comes from the first image, and each stamp copies that region from whichever
    // image is current.
    brushWidth = brushImage[0].getWidth();
    brushHeight = brushImage[0].getHeight();
    totalDistance = 0d;

    canvas = ImageUtilities.createBufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D g = canvas.createGraphics();
    g.drawImage(image, 0, 0, null);
    canvasWidth = canvas.getWidth();
    canvasHeight = canvas.getHeight();

    layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);
  }

  /**
   * With totalDistance at 0, the next stamp falls on the spacing-th pixel step, for example the
   * tenth step when spacing is 10.
   */
  public void reset() {
    totalDistance = 0;
  }

  /**
   * Replaces the brush with a single image; the array overload then resets currentBrush to 0,
   * because the index is no longer below the new length.
   */
  public void updateImage(BufferedImage image) {
    brushImage = new BufferedImage[1];
    brushImage[0] = image;
    updateImage(brushImage);
  }

  public void updateImage(BufferedImage[] images) {
    brushImage = images;
    // The size is read at currentBrush, so the index wraps back to 0 when the new array is
    // shorter than the current index.
    if (currentBrush >= brushImage.length) {
      currentBrush = 0;
    }
    brushWidth = brushImage[currentBrush].getWidth();
    brushHeight = brushImage[currentBrush].getHeight();
  }

  public int getMode() {
    return currentMode;
  }

  public void setMode(int mode) {
    currentMode = mode;
  }

  /**
   * Draw a line connecting these two points
   */
  public void filter(BufferedImage img, double x1, double y1, double x2, double y2) {
    // getGraphics on a BufferedImage returns a Graphics2D, so the cast holds.
    Graphics2D g2 = (Graphics2D) img.getGraphics();
    filter(g2, x1, y1, x2, y2);
  }

  public void filter(Graphics2D g2, double x1, double y1, double x2, double y2) {
    filter(g2, x1, y1, x2, y2, AlphaComposite.SRC_OVER);
  }


  public void filter(Graphics2D g2, double x1, double y1, double x2, double y2, int alphaComposite) {
    int mx, my;
    int cdx1, cdy1, cdx2, cdy2;
    setQuality(g2, 1);
    double dx = x2 - x1;
    double dy = y2 - y1;
    double distance = Math.sqrt(dx * dx + dy * dy);

    if (distance == 0)
      distance = 1; // we get infinity otherwise div0 error

    // atan2 gives the direction of travel, and rotated stamps are turned a quarter turn less;
    // moving straight right (dy = 0) gives an angle of -π/2.
    double angle = Math.atan2(dy, dx) - Math.PI / 2d;

    // Unit direction vector; multiplying it by step gives the offset of each pixel step along the
    // segment.
    double slopex = dx / distance;
    double slopey = dy / distance;
    // Half sizes shift each stamp so that its center, not its corner, sits on the path.
    double brushWidthRadius = brushWidth * 0.5F;
    double brushHeightRadius = brushHeight * 0.5F;
    AffineTransform origXform = g2.getTransform();

    int dx1, dy1, dx2, dy2;

    // draw 1 image for every spacing step using slope
    AlphaComposite adjustedAlpha = AlphaComposite.getInstance(alphaComposite, pressure);

    // A fresh transparent layer collects all stamps of this segment, so the pressure alpha is
    // applied once to the whole layer; overlapping stamps within one segment therefore never
    // exceed that alpha.
    layer = ImageUtilities.createBufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB, true);
    Graphics2D layerg = layer.createGraphics();
    setQuality(layerg, 1);

    // With no brushColor the fill is fully transparent and leaves the layer clear; a set color
    // fills the entire layer beneath the stamps.
    Paint paint = new Color(0, 0, 0, 0);
    if (brushColor != null) paint = brushColor;

    layerg.setPaint(paint);
    layerg.fillRect(0, 0, canvasWidth, canvasHeight);

    pointsVector = new Vector();


    // Advances one pixel per iteration from 0 through distance inclusive, so a zero-length segment
    // (distance forced to 1) takes two steps in place.
    for (double step = 0d; step <= distance; step += 1) {
      totalDistance += 1;
      // Example: with spacing 5, totalDistance 10 gives remainder 0 and a stamp. Any spacing of 1
      // or less truncates every remainder to 0, so a stamp is attempted at every pixel.
      int mod = (int) (totalDistance % spacing);

      if (mod == 0) {
        // Truncating to int snaps stamps to whole pixels, so nearby steps can land on the same
        // corner and be caught by the duplicate check.
        dx1 = (int) (x1 + (slopex * step) - (brushWidthRadius));
        dy1 = (int) (y1 + (slopey * step) - (brushHeightRadius));

        // we dont allow duplicated points
        points = new Point(dx1, dy1);
        // Vector.contains compares with Point.equals in a linear scan, so cost grows with the
        // number of stamps already placed in this segment.
        if (!pointsVector.contains(points)) {
          pointsVector.add(points);
          // for now we will just check for this point and not surrounding points

          dx2 = dx1 + brushWidth;
          dy2 = dy1 + brushHeight;

          switch (currentMode) {
            case MODE_SCATTER:
              // random scatter
              double randomAngle = Math.random() * (Math.PI * 2d);
              AffineTransform newXform = (AffineTransform) origXform.clone();
              // The pivot is the stamp's centre on the path, but the image is drawn shifted right
              // and down by half its size, so the pivot falls on the drawn image's top-left
              // corner.
              newXform.rotate(randomAngle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
              layerg.setTransform(newXform);
              layerg.drawImage(brushImage[currentBrush], dx1 + (int) brushWidthRadius, dy1 + (int) brushHeightRadius,
                             dx2 + (int) brushWidthRadius, dy2 + (int) brushHeightRadius, 0, 0, brushWidth, brushHeight, null);
              layerg.setTransform(origXform);
              break;

            case MODE_KALEIDOSCOPE:
              // draw the same image at 8 positions mirrored around the canvas center
              mx = (int) (canvasWidth * 0.5);
              my = (int) (canvasHeight * 0.5);

              cdx1 = mx - dx1;
              cdy1 = my - dy1;
              cdx2 = mx - dx2;
              cdy2 = my - dy2;

              // 8 symmetric points from center
              layerg.drawImage(brushImage[currentBrush], mx + cdx1, my + cdy1, mx + cdx2, my + cdy2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx + cdx1, my - cdy1, mx + cdx2, my - cdy2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx - cdx1, my + cdy1, mx - cdx2, my + cdy2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx - cdx1, my - cdy1, mx - cdx2, my - cdy2, 0, 0, brushWidth,
                             brushHeight, null);

              layerg.drawImage(brushImage[currentBrush], mx + cdy1, my + cdx1, mx + cdy2, my + cdx2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx + cdy1, my - cdx1, mx + cdy2, my - cdx2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx - cdy1, my + cdx1, mx - cdy2, my + cdx2, 0, 0, brushWidth,
                             brushHeight, null);
              layerg.drawImage(brushImage[currentBrush], mx - cdy1, my - cdx1, mx - cdy2, my - cdx2, 0, 0, brushWidth,
                             brushHeight, null);
              break;

            default:
              // Turns the stamp about its center to follow the travel direction; restoring
              // origXform afterwards keeps later stamps unrotated.
              if (rotate) {
                newXform = (AffineTransform) origXform.clone();
                newXform.rotate(angle, dx1 + brushWidthRadius, dy1 + brushHeightRadius);
                layerg.setTransform(newXform);
              }
              layerg.drawImage(brushImage[currentBrush], dx1, dy1, dx2, dy2, 0, 0, brushWidth, brushHeight, null);
              if (rotate) {
                layerg.setTransform(origXform);
              }
              break;
          }

          // Advances only when a stamp is actually placed, so skipped duplicates do not use up a
          // brush image.
          currentBrush++;
          if (currentBrush >= brushImage.length) {
            currentBrush = 0;
          }
        }
      }
    }

    layerg.dispose();
    // The composite is set on the caller's Graphics2D and stays in place after this call returns.
    g2.setComposite(adjustedAlpha);
    g2.drawImage(layer, 0, 0, null);
  }

  /**
   * Takes effect on the next filter call, where it fills the new layer.
   */
  public void setColor(Paint paint) {
    brushColor = paint;
  }
}
