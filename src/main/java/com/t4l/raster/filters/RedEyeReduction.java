/*
 * Lowers each pixel's red to the smallest of its red, green and blue across the whole image, so
 * red never exceeds the other two channels; green, blue and alpha are kept. Example: (200, 50, 80)
 * becomes (50, 50, 80). Pixels are read, changed and written back through an int array taken from
 * Closet.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class RedEyeReduction extends ImageFilter {

    @Override
    public String getName() {
        return "fxRedEyeReduction";
    }

    @Override
    public void filter(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        int arraySize = width * height;

        int[] savePixels = Closet.getIntArray(arraySize);

        raster.getDataElements(0, 0, width, height, savePixels);

        for (int i = 0; i < savePixels.length; i++) {
            int rgb = savePixels[i];
            int a = (rgb >> 24) & 0xff;
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = (rgb >> 0) & 0xff;

            r = Math.min(r, Math.min(g, b));

            rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new RedEyeReduction();
    }

}
