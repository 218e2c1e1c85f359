package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Smooths the stair steps of hard edges: a pixel that stands out from the average of
 * its four neighbours is blended halfway toward that average.  Flat areas and soft
 * gradients are left alone.
 */
public class ReduceJaggies {
    /** How far (0-255 per channel, summed) a pixel must differ from its neighbours to be smoothed. */
    int threshold = 96;

    /**
     * Smooths the image in place and returns it.
     */
    public BufferedImage filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        // Neighbours are always read from the unchanged src, so a pixel smoothed earlier in the
        // scan never feeds a later pixel's average.
        int[] dest = src.clone();
        // The one-pixel border lacks four neighbours, so it is skipped and kept as it was.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int p = src[i];
                int n1 = src[i - 1], n2 = src[i + 1], n3 = src[i - w], n4 = src[i + w];
                int diff = 0;
                int[] avg = new int[4];
                for (int shift = 0; shift < 32; shift += 8) {
                    int a = (((n1 >>> shift) & 0xff) + ((n2 >>> shift) & 0xff) + ((n3 >>> shift) & 0xff)
                            + ((n4 >>> shift) & 0xff)) / 4;
                    avg[shift / 8] = a;
                    // Only red, green and blue count toward diff. Alpha is averaged and blended
                    // but never decides.
                    if (shift < 24) diff += Math.abs(((p >>> shift) & 0xff) - a);
                }
                if (diff < threshold) continue;
                int result = 0;
                for (int shift = 0; shift < 32; shift += 8)
                    result |= ((((p >>> shift) & 0xff) + avg[shift / 8]) / 2) << shift;
                dest[i] = result;
            }
        }
        bi.setRGB(0, 0, w, h, dest, 0, w);
        return bi;
    }
}
