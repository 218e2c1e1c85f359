/*
 * Fills rasters for a paint that colours a rectangle with red, green and blue channels. Each
 * channel is either a fixed level or a linear ramp across the stored bounds in one of four
 * directions. The constructor inverts the user-to-device transform so that fillRaster can map each
 * device pixel back into the user space where the bounds live. getRaster keeps one int-packed
 * working raster, grows it when a larger tile is requested, and passes its backing array to
 * fillRaster. fillRaster writes opaque packed RGB pixels row by row and can snap each channel to
 * six web-safe levels.
 */
package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

class  RGBRectanglePaintContext implements PaintContext {

    // Channel values that select a gradient across the bounds instead of a fixed level.
    private static  float TOP_TO_BOTTOM = -3.0f;
    /**
     * These values are matched with == against each channel, so any other value is taken as a
     * fixed level and scaled by 255.
     */
    private static  float LEFT_TO_RIGHT = -1.0f;
    private static  float RIGHT_TO_LEFT = -2.0f;
    private static  float BOTTOM_TO_TOP = -4.0f;


    /**
     * Pixels are packed as 0xRRGGBB ints with no alpha mask, so the 0xFF top byte that fillRaster
     * writes is ignored. With 24 bits, the compatible raster uses a DataBufferInt and a
     * SinglePixelPackedSampleModel, and the casts in getRaster depend on this.
     */
    static ColorModel xrgbmodel = new DirectColorModel(24,
                                          0x00ff0000,        // Red
                                          0x0000ff00,        // Green
                                          0x000000ff);       // Blue



    public RGBRectanglePaintContext(float r,
                                    float g,
                                    float b,

                            Rectangle2D bounds,
                            boolean maskOutOfGamutColors,
                            AffineTransform t)
        throws NoninvertibleTransformException {


        // Paint is asked for device pixels but the bounds are in user space, so the inverse is
        // kept. A singular transform throws here, before any field is set.
        AffineTransform tInv = t.createInverse();

        // m is filled in getMatrix order {m00, m10, m01, m11, m02, m12}, which fillRaster unpacks
        // as a00, a10, a01, a11, a02, a12.
        tInv.getMatrix(m);



        useWebSafe = maskOutOfGamutColors;

        red = r;
        green = g;
        blue = b;

        // The rectangle is cloned, so later changes to the caller's rectangle do not move the
        // ramps.
        cBounds = (Rectangle2D) bounds.clone();
    }

     double [] m = new double[6];

    /**
     * With the raster dropped, the next getRaster call allocates a new one.
     */
    public void dispose()        {
        working = null;
    }

     WritableRaster working;
    public ColorModel getColorModel() {
        return xrgbmodel;
    }

    ColorModel model;

    float  red, green, blue;

    public Raster getRaster(int  x, int  y, int w, int h) {

        // The raster is kept between calls and replaced only when it is too narrow or too short.
        // It can therefore be larger than w by h, and only its top-left w by h area is refilled.
        if(working == null ||
           working.getWidth() < w ||
           working.getHeight() < h) {

            working = getColorModel().createCompatibleWritableRaster(w, h);

        }


        WritableRaster raster = working;

        DataBufferInt rasterDB = (DataBufferInt)raster.getDataBuffer();
        int[] pixels = rasterDB.getBankData()[0];
        int off = rasterDB.getOffset();
        int scanlineStride = ((SinglePixelPackedSampleModel)raster.getSampleModel()).getScanlineStride();
        // This is the number of pixels to skip at the end of each filled row to reach the next
        // scanline. For a 100-wide working raster and w = 60 it is 40; it is 0 when the raster is
        // exactly w wide.
        int adjust = scanlineStride - w;


        fillRaster(pixels, off, adjust, x, y, w, h);

        return raster;
    }

    /**
     * off indexes the tile's first pixel in pixels and moves one step per pixel, plus adjust per
     * row. x and y are the device coordinates of the tile's top-left pixel.
     */
    void fillRaster(int[] pixels,
                    int off,
                    int adjust,
                    int x, int  y, int w, int h) {


        int i = off;

        int rowLimit = x + w;
        int startOff = 0;
        int j = 0;

        int r = 0 , b = 0 , g = 0;

        float X = 0;
        float Y = 0;

        int p;
        final float a00 = (float)m[0]; // dX / dx
        final float a10 = (float)m[1]; // dY / dx
        final float a01 = (float)m[2]; // dX / dy
        final float a11 = (float)m[3]; // dY / dy
        final float a02 = (float)m[4]; // X translation
        final float a12 = (float)m[5]; // Y translation
        final float bx = (float) cBounds.getX();
        final float bw = (float) cBounds.getWidth();
        final float by = (float) cBounds.getY();
        final float bh = (float) cBounds.getHeight();

        float red, blue, green;

        for (int row = 0; row < h; row++) {


            rowLimit = off + w;
            startOff = off;

            // startOff equals off at this point, so j is always x, the row's left edge in device
            // space.
            j = x + off - startOff;

            // Maps device point (x, y + row) into user space. Each step one pixel to the right
            // then adds a00 to X and a10 to Y, at the end of the inner loop.
            X = a00 * j + a01 * (y + row) + a02;
            Y = a10 * j + a11 * (y + row) + a12;



            while (off < rowLimit) {

                // The field this.red holds the mode or the fixed level, and the local red takes
                // the per-pixel result. Ramps clamp outside the bounds: with bx = 10, bw = 100 and
                // X = 35, LEFT_TO_RIGHT gives 0.25 and RIGHT_TO_LEFT gives 0.75.
                if      (this.red == RIGHT_TO_LEFT)
                    if      (X < bx) red = 1;
                    else if (X > bx+bw)  red = 0;
                    else                 red = 1- (X -bx)  / bw;
                else if (this.red == LEFT_TO_RIGHT)
                    if      (X < bx) red = 0;
                    else if (X > bx+bw)  red = 1;
                    else                 red = (X -bx)  / bw;
                else if (this.red == TOP_TO_BOTTOM)
                    if      (Y < by) red = 0;
                    else if (Y > by+bh)  red = 1;
                    else                 red = (Y -by)  / bh;
                else if (this.red == BOTTOM_TO_TOP)
                    if      (Y < by) red = 1;
                    else if (Y > by+bh)  red = 0;
                    else                 red = 1-(Y -by)  / bh;
                else red = this.red;


                if      (this.blue == RIGHT_TO_LEFT)
                    if      (X < bx) blue = 1;
                    else if (X > bx+bw)  blue = 0;
                    else                 blue = 1- (X -bx)  / bw;
                else if (this.blue == LEFT_TO_RIGHT)
                    if      (X < bx) blue = 0;
                    else if (X > bx+bw)  blue = 1;
                    else                 blue = (X -bx)  / bw;
                else if (this.blue == TOP_TO_BOTTOM)
                    if      (Y < by) blue = 0;
                    else if (Y > by+bh)  blue = 1;
                    else                 blue = (Y -by)  / bh;
                else if (this.blue == BOTTOM_TO_TOP)
                    if      (Y < by) blue = 1;
                    else if (Y > by+bh)  blue = 0;
                    else                 blue = 1-(Y -by)  / bh;
                else blue = this.blue;


                if      (this.green == RIGHT_TO_LEFT)
                    if      (X < bx) green = 1;
                    else if (X > bx+bw)  green = 0;
                    else                 green = 1- (X -bx)  / bw;
                else if (this.green == LEFT_TO_RIGHT)
                    if      (X < bx) green = 0;
                    else if (X > bx+bw)  green = 1;
                    else                 green = (X -bx)  / bw;
                else if (this.green == TOP_TO_BOTTOM)
                    if      (Y < by) green = 0;
                    else if (Y > by+bh)  green = 1;
                    else                 green = (Y -by)  / bh;
                else if (this.green == BOTTOM_TO_TOP)
                    if      (Y < by) green = 1;
                    else if (Y > by+bh)  green = 0;
                    else                 green = 1-(Y -by)  / bh;
                else green = this.green;

                // The cast truncates rather than rounds, so 0.25 becomes 63 and 1 becomes 255.
                r = (int) (red * 255);
                g = (int) (green * 255);
                b = (int) (blue * 255);

                if (useWebSafe) {
                  // Snaps to the nearest multiple of 51, with cut points halfway between levels.
                  // For example, 63 lies in 26..76 and becomes 51, and 230 or more becomes 255.
                  if (r <= 25)        r =   0;
                  else if (r <= 76)   r =  51;
                  else if (r <=127)   r = 102;
                  else if (r <=178)   r = 153;
                  else if (r <=229)   r = 204;
                  else                r = 255;

                  if (g <= 25)        g =   0;
                  else if (g <= 76)   g =  51;
                  else if (g <=127)   g = 102;
                  else if (g <=178)   g = 153;
                  else if (g <=229)   g = 204;
                  else                g = 255;

                  if (b <= 25)        b =   0;
                  else if (b <= 76)   b =  51;
                  else if (b <=127)   b = 102;
                  else if (b <=178)   b = 153;
                  else if (b <=229)   b = 204;
                  else                b = 255;

                }


                p = ((0xFF << 24) |
                     (r << 16)|
                     (g << 8) |
                     (b << 0));

                pixels[off++] = p;

                X += a00;
                Y += a10;
            }
            // Skips the unfilled tail of the scanline so that off lands on the first pixel of the
            // next row.
            off += adjust;
        }
    }

    boolean useWebSafe;

    /**
     * User-space rectangle whose edges map to 0 and 1 in the ramp modes.
     */
    Rectangle2D cBounds;



}
