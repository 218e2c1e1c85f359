/*
 * Warps a packed-ARGB image through a perspective matrix by inverse mapping: each destination
 * pixel (x, y) is sent through the held PerspectiveTransform to a source position and filled from
 * source pixels near it. filter is the BufferedImageOp entry point. It copies the source and
 * destination rasters into pooled int arrays, forces opaque alpha for INT_RGB input, runs the
 * static transformImage and writes the result back. getBounds2D sizes the output by sending the
 * four source corners through the inverse matrix, and both createCompatibleDestImage and filter
 * rely on it. The quality setting picks the resampling used by transformImage, from a 4x4 B-spline
 * filter down to a half-resolution nearest-sample copy.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

import javax.media.jai.PerspectiveTransform;

public class WarpImageOp implements BufferedImageOp {
    /**
     * Selects the branch taken in transformImage; starts at the slowest, smoothest mode.
     */
    int quality = QUALITY_BEST;
    /**
     * Maps destination pixel coordinates to source coordinates, the direction transformImage
     * samples in; its inverse maps source to destination for the bounds.
     */
    PerspectiveTransform pt;
    /**
     * The five accepted quality codes; setQuality rejects any other int, and transformImage throws
     * for one.
     */
    public static final int QUALITY_BEST = 0;
    public static final int QUALITY_HIGH = 1;
    public static final int QUALITY_GOOD = 2;
    public static final int QUALITY_BAD = 3;
    public static final int QUALITY_DEBUG = 4;

    /**
     * The argument is cloned before being stored, so later changes to the caller's matrix do not
     * reach this op. Only an exactly zero determinant is rejected; a nearly singular matrix is
     * accepted.
     */
    public WarpImageOp(PerspectiveTransform pt) {
        this.pt = (PerspectiveTransform) pt.clone();
        if (pt.getDeterminant() == 0.0)
        {
            throw (new RuntimeException("This matrix is noninvertible: " + pt));
        }
    }

    /**
     * Any quality value that matches none of the four checks below prints as QUALITY_BAD.
     */
    public String toString() {
        String q = "QUALITY_BAD";
        if (quality == QUALITY_BEST)
        {
            q = "QUALITY_BEST";
        }
        if (quality == QUALITY_DEBUG) {
            q = "QUALITY_DEBUG";
        }
        if (quality == QUALITY_GOOD) {
            q = "QUALITY_GOOD";
        }
        if (quality == QUALITY_HIGH) {
            q = "QUALITY_HIGH";
        }
        return ("WarpImageOp[" + " quality=" + q + ", " + pt + "]");
    }
    /**
     * Compares in homogeneous terms: the diagonal entries are divided by m22, so a uniformly
     * scaled matrix such as 2 times the identity still counts. Every other entry, translation
     * included, must be within 0.0001 of zero.
     */
    public boolean isIdentity() {
        double z;
        double[][] d = pt.getMatrix(new double[3][3]);
        if (Math.abs(d[0][2]) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[1][2]) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[2][0]) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[2][1]) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[1][0]) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[0][1]) > 0.0001)
        {
            return false;
        }
        z = d[2][2];
        if (Math.abs(d[0][0] / z - 1.0) > 0.0001)
        {
            return false;
        }
        if (Math.abs(d[1][1] / z - 1.0) > 0.0001)
        {
            return false;
        }
        return (true);
    }

    /**
     * Like isIdentity but with a 0.00001 tolerance, and the translation entries m02 and m12 are
     * not checked, so [[1,0,5],[0,1,-3],[0,0,1]] returns true.
     */
    public boolean isOnlyTranslation() {
        double[][] d = pt.getMatrix(new double[3][3]);
        if (Math.abs(1.0 - d[0][0] / d[2][2]) > 0.00001)
        {
            return false;
        }
        if (Math.abs(d[0][1]) > 0.00001)
        {
            return false;
        }
        if (Math.abs(d[1][0]) > 0.00001)
        {
            return false;
        }
        if (Math.abs(1.0 - d[1][1] / d[2][2]) > 0.00001)
        {
            return false;
        }
        if (Math.abs(d[2][0]) > 0.00001)
        {
            return false;
        }
        if (Math.abs(d[2][1]) > 0.00001)
        {
            return false;
        }
       
        return (true);
    }
    
   /**
    * Reads the raw m02 entry of a fresh matrix copy; it is not divided by m22.
    */
   public double getDX() {
        double[][] d = pt.getMatrix(new double[3][3]);
        return(d[0][2]);
    }

   public double getDY() {
        double[][] d = pt.getMatrix(new double[3][3]);
        return(d[1][2]);
    }

    /**
     * Returns true only when the stored value actually changed, so callers can skip redrawing when
     * it is false; an unknown code throws before anything is stored.
     */
    public boolean setQuality(int q) {
        if ( (q != QUALITY_BEST) && (q != QUALITY_HIGH) && (q != QUALITY_GOOD) && (q != QUALITY_BAD) && (q != QUALITY_DEBUG))
        {
            throw (new IllegalArgumentException("Illegal quality value.  This should be QUALITY_BEST, QUALITY_HIGH, QUALITY_GOOD, QUALITY_BAD, or QUALITY_DEBUG."));
        }
        if (q == quality)
        {
            return (false);
        }
        quality = q;
        return (true);
    }
    public int getQuality() {
        return (quality);
    }

    /**
     * Sums truncated cubes, (x+2)^3 - 4(x+1)^3 + 6x^3 - 4(x-1)^3 over 6, where each term counts
     * only when its base is non-negative. For x in [-2, 2] this gives the cubic B-spline kernel;
     * for example x = 0 gives (8 - 4) / 6 = 2/3, and x = -1 or 1 gives 1/6.
     */
    private static double bSpline(double x)
    {
        double t = 0.0;
        double t2;

        t2 = x + 2.0;
        if (t2 < 0.0)
        {
            t2 = 0.0;
        }
        t2 = t2 * t2 * t2;
        t += t2;

        t2 = x + 1.0;
        if (t2 < 0.0)
        {
            t2 = 0.0;
        }
        t2 = -4.0 * t2 * t2 * t2;
        t += t2;

        t2 = x;
        if (t2 < 0.0)
        {
            t2 = 0.0;
        }
        t2 = 6.0 * t2 * t2 * t2;
        t += t2;

        t2 = x - 1.0;
        if (t2 < 0.0)
        {
            t2 = 0.0;
        }
        t2 = -4.0 * t2 * t2 * t2;
        t += t2;
        return (t / 6.0);
    }

    /**
     * Lookup table of bSpline sampled at 32 steps per unit from -3 to just under 3; entry a holds
     * bSpline(a / 32 - 3), so a distance d is read at index (d + 3) * 32.
     */
    private static double[] rLUT;
    static
    {
        rLUT = new double[6*32];
        for (int a = 0; a < 6*32; a++)
        {
            rLUT[a] = bSpline((double) a / (double) 32 - 3.0);
        }
    }

    /**
     * Pixels are packed ARGB ints stored row-major, starting at srcOffset and destOffset with rows
     * exactly srcW and dstW wide. Each destination (x, y) maps to source u = (m00 x + m01 y + m02)
     * / (m20 x + m21 y + m22), and v is found the same way with m10, m11 and m12. Pixels that
     * sample outside the source come out as 0.
     */
    public static void transformImage(PerspectiveTransform pt, int quality, int[] srcImage, int srcOffset, int srcW, int srcH, int[] destImage, int destOffset, int dstW, int dstH)
    {
        double k1, k2, j, dx, dy, r, g, b, a, totalWeight, u, v;
        int x, y, x1, y1, u2, v2, k4, v1, xStart, xBound, srcA;
        int offset1, x0, y0, m, n, srcR, srcG, srcB;

        double[][] matrix;
        matrix = pt.getMatrix(new double[3][3]);
        double m00 = matrix[0][0];
        double m01 = matrix[0][1];
        double m02 = matrix[0][2];
        double m10 = matrix[1][0];
        double m11 = matrix[1][1];
        double m12 = matrix[1][2];
        double m20 = matrix[2][0];
        double m21 = matrix[2][1];
        double m22 = matrix[2][2];
        double k3;

        // Reference mode: transforms every pixel through the PerspectiveTransform object with no
        // row-span shortcuts, so its output can be compared against the faster branches.
        if (quality == QUALITY_DEBUG)
        {
            Point2D p = new Point2D.Double();
            Point2D p2 = new Point2D.Double();
            for (y = 0; y < dstH; y++)
            {
                for (x = 0; x < dstW; x++)
                {
                    p.setLocation(x, y);
                    pt.transform(p, p2);
                    // Adding 0.5 before the int cast rounds non-negative coordinates to the
                    // nearest pixel instead of truncating.
                    x1 = (int) (p2.getX() + 0.5);
                    y1 = (int) (p2.getY() + 0.5);
                    if ( (x1 >= 0) && (x1 < srcW) && (y1 >= 0) && (y1 < srcH))
                    {
                        destImage[destOffset + y * dstW + x] = srcImage[srcOffset + y1 * srcW + x1];
                    }
                    else
                    {
                        destImage[destOffset + y * dstW + x] = 0x00000000;
                    }
                }
            }
        }
        else if (quality == QUALITY_BEST)
        {
            // Highest quality: a 4x4 cubic B-spline filter whose colours are weighted by alpha.
            for (y = 0; y < dstH; y++)
            {
                // The y-dependent parts of the numerators and denominator are computed once per
                // row, so each pixel only adds its x terms.
                k1 = m21 * y + m22;
                k2 = m01 * y + m02;
                k3 = m11 * y + m12;
                offset1 = y * dstW + destOffset;

                // v1 is the column where u crosses 0 and v2 the column where u crosses srcW, found
                // by solving u = srcW for x. With the identity, srcW = 100: v1 = 0 and v2 = -100 /
                // -1 = 100, so only columns 0 to 100 can land inside the source horizontally. The
                // v direction is not limited here.
                v1 = (int) (-k2 / m00);
                v2 = (int) ( (m01 * y + m02 - srcW * (m21 * y + m22)) / (-m00 + srcW * m20));

                // Widened by 2 left and 3 right because the 4-tap kernel still reaches source
                // pixels for a few columns past either edge.
                xStart = Math.min(v1, v2) - 2;
                xBound = Math.max(v1, v2) + 3;
                // A span starting outside the row is reset to start at 0, and an end outside the
                // row falls back to dstW - 1.
                if ( (xStart < 0) || (xStart > dstW))
                {
                    xStart = 0;
                }
                if ( (xBound > dstW - 1) || (xBound < 0))
                {
                    xBound = dstW - 1;
                }

                // The leading zero fill is done only when the row start stays inside destImage;
                // otherwise no fill happens and the span starts at column 0.
                if (xStart + offset1 < destImage.length)
                {
                    for (x = 0; x < xStart; x++) {
                        destImage[offset1 + x] = 0;
                    }
                }
                else
                {
                    xStart = 0;
                }

                for (x = xStart; x < xBound; x++)
                {
                    j = m20 * x + k1;
                    u = (m00 * x + k2) / j;
                    v = (m10 * x + k3) / j;
                    // The int cast truncates toward zero, so for non-negative u this is the floor,
                    // and dx and dy are the fractional offsets used for the kernel weights.
                    x0 = (int) u;
                    y0 = (int) v;
                    dx = u - x0;
                    dy = v - y0;
                    r = 0;
                    g = 0;
                    b = 0;
                    a = 0;
                    totalWeight = 0.0;
                    // Visits the 4x4 block from (x0-1, y0-1) to (x0+2, y0+2) around the sample
                    // point.
                    for (m = -1; m <= 2; m++)
                    {
                        for (n = -1; n <= 2; n++)
                        {
                            u2 = x0 + m;
                            v2 = y0 + n;
                            srcA = -1;
                            // A neighbour outside the source is clamped to the nearest edge pixel
                            // but gets alpha 0, so beyond the image behaves as transparent and
                            // adds nothing to colour.
                            if (u2 < 0)
                            {
                                srcA = 0;
                                u2 = 0;
                            }
                            else if (u2 >= srcW)
                            {
                                srcA = 0;
                                u2 = srcW - 1;
                            }
                            if (v2 < 0)
                            {
                                srcA = 0;
                                v2 = 0;
                            }
                            else if (v2 >= srcH)
                            {
                                srcA = 0;
                                v2 = srcH - 1;
                            }
                            k4 = v2 * srcW + u2 + srcOffset;
                            if (srcA == -1)
                            {
                                srcA = (srcImage[k4] >> 24) & 0xFF;
                            }
                            srcR = (srcImage[k4] >> 16) & 0xFF;
                            srcG = (srcImage[k4] >> 8) & 0xFF;
                            srcB = (srcImage[k4] >> 0) & 0xFF;
                            // The weight is the product of the horizontal and vertical kernel
                            // values. For m = 0 and dx = 0.25 the index is (0 - 0.25 + 3) * 32 =
                            // 88, which reads bSpline(-0.25).
                            double r1 = rLUT[ (int) ( (m - dx + 3.0) * 32.0)] * rLUT[ (int) ( (dy - n + 3.0) * 32.0)];
                            // Colour is weighted by alpha and later divided by the summed
                            // alpha-weighted kernel, so transparent neighbours do not darken or
                            // tint the result; alpha itself is the plain kernel-weighted sum.
                            double alphaWeight = srcA / 255.0;
                            a += r1 * srcA;
                            r += r1 * srcR * alphaWeight;
                            g += r1 * srcG * alphaWeight;
                            b += r1 * srcB * alphaWeight;
                            totalWeight += r1 * alphaWeight;
                        }
                    }
                    // When every neighbour has alpha 0, totalWeight is 0 and these become NaN;
                    // Java's int cast turns NaN into 0, so the pixel ends up fully transparent
                    // black.
                    r /= totalWeight;
                    g /= totalWeight;
                    b /= totalWeight;
                    if (a < 0) {
                        a = 0;
                    }
                    // Packs the channels as A, R, G, B bytes from the high byte down, truncating
                    // each to an int first.
                    destImage[x + offset1] = (((int) a) * 0x01000000) + (((int) r) * 0x00010000) + (((int) g) * 0x00000100) + ((int) b);
                }
                // Columns from the span end to the row end are cleared, as are those before the
                // span.
                for (x = xBound; x < dstW; x++)
                {
                    destImage[x + offset1] = 0;
                }
            }
        }
        else if (quality == QUALITY_HIGH)
        {
            // High quality: a plus-shaped average with no kernel weights and no alpha weighting.
            for (y = 0; y < dstH; y++)
            {
                k1 = m21 * y + m22;
                k2 = m01 * y + m02;
                k3 = m11 * y + m12;
                offset1 = y * dstW + destOffset;

                v1 = (int) (-k2 / m00);
                v2 = (int) ( (m01 * y + m02 - srcW * (m21 * y + m22)) / (-m00 + srcW * m20));

                xStart = Math.min(v1, v2);
                xBound = Math.max(v1, v2) + 1;
                if ( (xStart < 0) || (xStart > dstW))
                {
                    xStart = 0;
                }
                if ( (xBound > dstW - 1) || (xBound < 0))
                {
                    xBound = dstW - 1;
                }

                if (xStart + offset1 < destImage.length)
                {
                    for (x = 0; x < xStart; x++) {
                        destImage[offset1 + x] = 0;
                    }
                }
                else
                {
                    xStart = 0;
                }

                for (x = xStart; x < xBound; x++)
                {
                    j = m20 * x + k1;
                    u = (m00 * x + k2) / j;
                    v = (m10 * x + k3) / j;
                    x0 = (int) u;
                    y0 = (int) v;
                    r = 0;
                    g = 0;
                    b = 0;
                    a = 0;
                    // Each pass adds one horizontal neighbour (x0+m, y0) and one vertical
                    // neighbour (x0, y0+m) at 1/6 each. The centre is added twice at m = 0, so it
                    // carries 1/3 and the four neighbours 1/6 each, for a total of 1.
                    for (m = -1; m <= 1; m++)
                    {
                        u2 = x0 + m;
                        v2 = y0;
                        srcA = -1;
                        if (u2 < 0)
                        {
                            srcA = 0;
                            u2 = 0;
                        }
                        else if (u2 >= srcW)
                        {
                            srcA = 0;
                            u2 = srcW - 1;
                        }
                        if (v2 < 0)
                        {
                            srcA = 0;
                            v2 = 0;
                        }
                        else if (v2 >= srcH)
                        {
                            srcA = 0;
                            v2 = srcH - 1;
                        }
                        k4 = v2 * srcW + u2 + srcOffset;
                        if (srcA == -1)
                        {
                            srcA = (srcImage[k4] >> 24) & 0xFF;
                        }
                        srcR = (srcImage[k4] >> 16) & 0xFF;
                        srcG = (srcImage[k4] >> 8) & 0xFF;
                        srcB = (srcImage[k4] >> 0) & 0xFF;
                        a += srcA / 6.0;
                        r += srcR / 6.0;
                        g += srcG / 6.0;
                        b += srcB / 6.0;

                        u2 = x0;
                        v2 = y0 + m;
                        srcA = -1;
                        if (u2 < 0)
                        {
                            srcA = 0;
                            u2 = 0;
                        }
                        else if (u2 >= srcW)
                        {
                            srcA = 0;
                            u2 = srcW - 1;
                        }
                        if (v2 < 0)
                        {
                            srcA = 0;
                            v2 = 0;
                        }
                        else if (v2 >= srcH)
                        {
                            srcA = 0;
                            v2 = srcH - 1;
                        }
                        k4 = v2 * srcW + u2 + srcOffset;
                        if (srcA == -1)
                        {
                            srcA = (srcImage[k4] >> 24) & 0xFF;
                        }
                        srcR = (srcImage[k4] >> 16) & 0xFF;
                        srcG = (srcImage[k4] >> 8) & 0xFF;
                        srcB = (srcImage[k4] >> 0) & 0xFF;
                        a += srcA / 6.0;
                        r += srcR / 6.0;
                        g += srcG / 6.0;
                        b += srcB / 6.0;
                    }
                    if (a < 0) {
                        a = 0;
                    }
                    destImage[x + offset1] = (((int) a) * 0x01000000) + (((int) r) * 0x00010000) + (((int) g) * 0x00000100) + ((int) b);
                }
                for (x = xBound; x < dstW; x++)
                {
                    destImage[x + offset1] = 0;
                }
            }
        }
        else if (quality == QUALITY_GOOD)
        {
            // Good quality: nearest-pixel copy within the same row span as HIGH.
            for (y = 0; y < dstH; y++)
            {
                k1 = m21 * y + m22;
                k2 = m01 * y + m02;
                k3 = m11 * y + m12;
                offset1 = y * dstW + destOffset;

                v1 = (int) (-k2 / m00);
                v2 = (int) ( (m01 * y + m02 - srcW * (m21 * y + m22)) / (-m00 + srcW * m20));

                xStart = Math.min(v1, v2);
                xBound = Math.max(v1, v2) + 1;
                if ( (xStart < 0) || (xStart > dstW))
                {
                    xStart = 0;
                }
                if ( (xBound > dstW - 1) || (xBound < 0))
                {
                    xBound = dstW - 1;
                }
                if (xStart + offset1 < destImage.length)
                {
                    for (x = 0; x < xStart; x++) {
                        destImage[offset1 + x] = 0;
                    }
                }
                else
                {
                    xStart = 0;
                }

                for (x = xStart; x < xBound; x++)
                {
                    j = m20 * x + k1;
                    u = (m00 * x + k2) / j;
                    v = (m10 * x + k3) / j;
                    // Truncation toward zero means u between -1 and 0 still reads column 0;
                    // anything else outside the source writes 0.
                    u2 = (int) u;
                    v2 = (int) v;
                    if ( (u2 >= 0) && (v2 >= 0) && (v2 < srcH) && (u2 < srcW))
                    {
                        destImage[offset1 + x] = srcImage[v2 * srcW + u2 + srcOffset];
                    }
                    else
                    {
                        destImage[offset1 + x] = 0;
                    }
                }
                for (x = xBound; x < dstW; x++)
                {
                    destImage[offset1 + x] = 0;
                }
            }
        }
        else if (quality == QUALITY_BAD)
        {
            // Fastest mode: only even rows and even columns are sampled, and each sample is copied
            // into its 2x2 block.
            for (y = 0; y < dstH - 1; y += 2)
            {
                k1 = m21 * y + m22;
                k2 = m01 * y + m02;
                k3 = m11 * y + m12;
                offset1 = y * dstW + destOffset;

                v1 = (int) (-k2 / m00);
                v2 = (int) ( (m01 * y + m02 - srcW * (m21 * y + m22)) / (-m00 + srcW * m20));

                xStart = Math.min(v1, v2);
                xBound = Math.max(v1, v2) + 1;
                if ( (xStart < 0) || (xStart > dstW))
                {
                    xStart = 0;
                }
                if ( (xBound > dstW - 1) || (xBound < 0))
                {
                    xBound = dstW - 1;
                }

                if (xStart + offset1 < destImage.length)
                {
                    for (x = 0; x < xStart; x++) {
                        destImage[offset1 + x] = 0;
                    }
                }
                else
                {
                    xStart = 0;
                }

                // Aligns the span to even columns so samples sit on the 2x2 grid; for example 5
                // and 9 become 4 and 10.
                xStart = (xStart / 2) * 2;
                xBound = ( (xBound + 1) / 2) * 2;

                for (x = xStart; x < xBound; x += 2)
                {
                    j = m20 * x + k1;
                    u = (m00 * x + k2) / j;
                    v = (m10 * x + k3) / j;
                    u2 = (int) u;
                    v2 = (int) v;
                    if ( (u2 >= 0) && (v2 >= 0) && (v2 < srcH) && (u2 < srcW))
                    {
                        destImage[offset1 + x] = srcImage[v2 * srcW + u2 + srcOffset];
                    }
                    else
                    {
                        destImage[offset1 + x] = 0;
                    }
                    // The right and lower copies are written only when they stay at least one
                    // column or row short of the edge.
                    if (x < dstW - 2)
                    {
                        destImage[offset1 + x + 1] = destImage[offset1 + x];
                        if (y < dstH - 2)
                        {
                            destImage[offset1 + x + dstW] = destImage[offset1 + x];
                            destImage[offset1 + x + dstW + 1] = destImage[offset1 + x];
                        }
                    }
                    else if (y < dstH - 2)
                    {
                        destImage[offset1 + x + dstW] = destImage[offset1 + x];
                    }
                }
                for (x = xBound; x < dstW; x++)
                {
                    destImage[offset1 + x] = 0;
                }
            }
        }
        else
        {
            // Reached for any value outside the five quality constants.
            throw (new IllegalArgumentException("Unrecognized quality constant: " + quality));
        }
    }

    /**
     * The result is sized from the inverse-mapped source corners, and the source image type is
     * kept (not premultiplied) because transformImage writes raw non-premultiplied int pixels.
     */
    public BufferedImage createCompatibleDestImage(BufferedImage bi, ColorModel cm) {
        if ( (bi.getType() != BufferedImage.TYPE_INT_ARGB) && (bi.getType() != BufferedImage.TYPE_INT_RGB))
        {
            throw (new IllegalArgumentException("The warping operation can only be performed on images of type INT_ARGB or INT_RGB. (" + bi.getType() + ")"));
        }
        Rectangle r = getBounds2D(bi).getBounds();
        return (ImageUtilities.createBufferedImage(r.width, r.height, bi.getType(), false));
    }

    /**
     * Only the width and height of the computed bounds are checked against dst; their x and y
     * origin plays no part, and destination pixel (0, 0) is mapped straight through pt.
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int w, h, w2, h2;
        w = src.getWidth();
        h = src.getHeight();
        if (dst == null)
        {
            dst = createCompatibleDestImage(src, src.getColorModel());
        }
        Rectangle r = getBounds2D(src).getBounds();
        if (dst.getWidth() < r.getWidth())
            throw (new IllegalArgumentException("The destination image provided had a width of " + dst.getWidth() + ", but I needed at least " + r.width));
        if (dst.getHeight() < r.getHeight())
            throw (new IllegalArgumentException("The destination image provided had a height of " + dst.getHeight() + ", but I needed at least " + r.height));

        // Temporary pixel arrays come from the Closet pool and are returned after use.
        int [] array1 = Closet.getIntArray(w*h);
        src.getRaster().getDataElements(0,0,w,h,array1);
        if (src.getType() == BufferedImage.TYPE_INT_RGB)
        {
            // INT_RGB pixels carry no alpha byte, so they are treated as fully opaque.
            for (int i = 0; i < w * h; i++)
            {
                array1[i] |= 0xFF000000;
            }
        }
        w2 = dst.getWidth();
        h2 = dst.getHeight();
        int [] array2 = Closet.getIntArray(w2*h2);
        // The current destination pixels are loaded first, so any pixel that transformImage does
        // not write keeps its old value when the array is written back.
        dst.getRaster().getDataElements(0,0,w2,h2,array2);

        transformImage(pt, quality, array1, 0, w, h, array2, 0, w2, h2);

        // The result must be written into the raster before array2 goes back to the pool, since
        // the pool may hand the same array out again.
        dst.getRaster().setDataElements(0,0,w2,h2,array2);
        Closet.putIntArray(array2);
        Closet.putIntArray(array1);
        return (dst);
    }
    public Rectangle getBounds(BufferedImage src) {
        return (getBounds2D(src).getBounds());
    }
    /**
     * Sends the four source corners through the inverse matrix, source to destination, and grows a
     * rectangle that starts as a zero-size box at the first corner to enclose them. A singular
     * matrix is logged through ErrorManager and rethrown unchecked, because the BufferedImageOp
     * method cannot declare the checked exception.
     */
    public Rectangle2D getBounds2D(BufferedImage src) {
        Point2D p1;
        Rectangle2D r;

        try
        {
            p1 = new Point2D.Double(0.0, 0.0);
            getInversePoint2D(p1, p1);
            r = new Rectangle2D.Double(p1.getX(), p1.getY(), 0.0, 0.0);
            p1.setLocation(src.getWidth(), 0.0);
            getInversePoint2D(p1, p1);
            r.add(p1.getX(), p1.getY());
            p1.setLocation(0.0, src.getHeight());
            getInversePoint2D(p1, p1);
            r.add(p1.getX(), p1.getY());
            p1.setLocation(src.getWidth(), src.getHeight());
            getInversePoint2D(p1, p1);
            r.add(p1.getX(), p1.getY());
            return(r);
        }
        catch (NoninvertibleTransformException e)
        {
            ErrorManager.println((e));
            throw(new RuntimeException(e.getMessage()));
        }
    }
    /**
     * Maps a point the same way transformImage maps a destination pixel to its source position.
     */
    public Point2D getPoint2D(Point2D p1, Point2D p2) {
        return (pt.transform(p1, p2));
    }
    /**
     * Hands out a clone rather than the held field, so callers cannot change this op's matrix.
     */
    public PerspectiveTransform getTransform()
    {
        return((PerspectiveTransform) pt.clone());
    }
    /**
     * Maps a source position back to destination coordinates; getBounds2D depends on it.
     */
    public Point2D getInversePoint2D(Point2D p1, Point2D p2) throws NoninvertibleTransformException {
        return (pt.inverseTransform(p1, p2));
    }
    public java.awt.RenderingHints getRenderingHints() {
        return (null);
    }
}
