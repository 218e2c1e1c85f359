/*
 * Posterizes an image by zeroing the low bits of each colour channel, so fewer levels remain,
 * while alpha is kept. The whole raster is read into an int array from Closet, each packed pixel
 * is rewritten in place, and the array is written back before it is handed to Closet.putIntArray.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * A filter for posterizing images.
 */
public class Poster extends ImageFilter {

    public static float DEFAULT_AMOUNT = 0.5f;

    //Fraction of the 8 bits per channel that are kept
    transient float amount;

    public Poster() {
        this(DEFAULT_AMOUNT);
    }

    public Poster(float amount) {
        this.amount = amount;
    }

    @Override
    public String getName() {
        return "fxPoster";
    }

    @Override
    public void filter(BufferedImage bi) {

        // Bits kept per channel. The default 0.5 keeps 4, so red 183 becomes 183 >> 4 << 4 = 176;
        // amount 1 keeps all 8, and 0 turns every channel to 0.
        int bits = (int) (8.0f * amount);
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

            r = r >> (8 - bits) << (8 - bits);
            g = g >> (8 - bits) << (8 - bits);
            b = b >> (8 - bits) << (8 - bits);

            rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;

        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Poster(amount);
    }
}
