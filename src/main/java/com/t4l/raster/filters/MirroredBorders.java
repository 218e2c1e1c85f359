package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

/**
 * Pads an image with mirrored copies of its own edges, so convolutions have
 * data to read past the edges of the image.
 */
public class MirroredBorders {

    /**
     * Returns a new ARGB image <code>border</code> pixels larger on each side, with the image
     * in the middle and its edges mirrored into the border.  The caller checks the image back
     * in to <code>ImageUtilities</code> when done.
     */
    public BufferedImage filter(BufferedImage bi, int border) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        int nw = w + 2 * border;
        int nh = h + 2 * border;
        BufferedImage dest = ImageUtilities.checkoutImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
        int[] row = new int[nw];
        for (int y = 0; y < nh; y++) {
            // -1 maps to 0 and -2 to 1, so the edge pixel appears twice.
            int sy = mirror(y - border, h);
            for (int x = 0; x < nw; x++)
                row[x] = src[sy * w + mirror(x - border, w)];
            // A one-row int array for a TYPE_INT_ARGB raster holds one packed ARGB value per
            // pixel.
            dest.getRaster().setDataElements(0, y, nw, 1, row);
        }
        return dest;
    }

    /** Reflects an index that lies outside 0..size-1 back inside, e.g. -1 gives 0 and size gives size-1. */
    static int mirror(int i, int size) {
        int period = 2 * size;
        // Taking the index modulo 2 * size lets a border wider than the image keep reflecting;
        // size 3 and -4 give 2.
        i %= period;
        // Java's % keeps the sign of i, so negative results are moved up one period.
        if (i < 0) i += period;
        return i < size ? i : period - 1 - i;
    }
}
