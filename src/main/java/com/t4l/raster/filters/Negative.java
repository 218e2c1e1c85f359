/*
 * Inverts the red, green and blue channels of every pixel in place by rewriting the int array
 * behind the image's raster, leaving alpha untouched. The cast to DataBufferInt is unconditional,
 * so the image must be backed by ints.
 */
package com.t4l.raster.filters;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Inverts all pixels in an image excluding the alpha component.
 * 
 */
public class Negative extends ImageFilter {

    @Override
    public String getName() {
        return "fxNegative"; // I18n
    }

    @Override
    public void filter(final BufferedImage bi) {
        final int[] savePixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < savePixels.length; i++) {
            final int pixel = savePixels[i];
            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;

            // Inverse colors
            r = 0xff - r;
            g = 0xff - g;
            b = 0xff - b;

            // For 0x80FF1000 the result is 0x8000EFFF: alpha 0x80 is kept and each colour channel
            // becomes 0xFF minus itself.
            final int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Negative();
    }
}
