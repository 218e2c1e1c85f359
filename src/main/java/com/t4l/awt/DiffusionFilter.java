package com.t4l.awt;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Random;

/**
 * An class to convert 32-bit ARGB images to limited color indexed
 * byte arrays.  The algorithm let's you control dithering.<p/>
 *
 * When dithering, each pixel is replaced by a palette color picked at
 * random, weighted by the inverse of its squared distance to the pixel.<p/>
 *
 * Note: each DiffusionFilter works with one given indexcolormodel only,
 * but can be used repeatedly for images with same palette.
 *
 */
public class DiffusionFilter {
    DitherChance[] list;

    double standard;

    boolean dither;

    IndexColorModel model;

    class DitherChance {
        int rgb;
        int red;
        int green;
        int blue;
        double odds;
    }

    /**
     * Create a DiffusionFilter which will use the given IndexColorModel to convert
     * 32-bit ARGB images into limited color-indexed byte arrays.
     *
     * @param model an IndexColorModel
     * @param diffusion controls the dithering: palette colors whose odds are below
     * the best odds divided by this value are never picked
     * @param dither whether to dither or to always use the closest color
     */
    public DiffusionFilter(IndexColorModel model, double diffusion,
            boolean dither) {

        this.standard = diffusion;
        this.dither = dither;
        this.model = model;

        // Caches each palette entry's channels once. The odds field is then rewritten on every
        // dithered pixel.
        list = new DitherChance[model.getMapSize()];

        for (int i = 0; i < model.getMapSize(); i++) {
            list[i] = new DitherChance();
            list[i].red = model.getRed(i);
            list[i].green = model.getGreen(i);
            list[i].blue = model.getBlue(i);
            list[i].rgb = model.getRGB(i);
        }
    }

    /**
     * Dither a 32-bit ARGB image into an array of RGB pixels
     *
     */
    public void diffuse(int[] argb, int[] dest) {
        if (!dither) {
            for (int i = 0; i < argb.length; i++) {
                dest[i] = bestMatch(argb[i]);
            }
            return;
        }

        // Held around the whole loop because ditherIndex writes shared scratch fields and the odds
        // stored in list.
        synchronized (random) {
            for (int i = 0; i < argb.length; i++)
                dest[i] = dither(argb[i]);
        }
    }

    /**
     * Dither a 32-bit ARGB image into a byte array of color indices.
     * The colors indices correspond to the IndexColorModel passed in.
     *
     */
    public byte[] diffuse(int[] argb, byte[] dest) {
        // With a null dest, a new array the size of argb is allocated and returned.
        if (dest == null) {
            dest = new byte[argb.length];
        }

        if (!dither) {
            for (int i = 0; i < argb.length; i++) {
                // The cast to byte assumes the palette has at most 256 entries. Indices of 128 and
                // above come out negative as signed bytes.
                dest[i] = (byte) diffuse(argb[i]);
            }
            return dest;
        }

        synchronized (random) {
            for (int i = 0; i < argb.length; i++)
                dest[i] = (byte) ditherIndex(argb[i]);

            return dest;
        }
    }

    Random random = new Random();

    /**
     * Dither a BufferedImage into another image.  Without dithering
     * the pixels are copied unchanged.
     *
     */
    public void diffuse(BufferedImage bi, BufferedImage dest) {
        int x, y;

        if (!dither) {
            for (y = 0; y < bi.getHeight(); y++) {
                for (x = 0; x < bi.getWidth(); x++) {
                    dest.setRGB(x, y, bi.getRGB(x, y));
                }
            }
            return;
        }

        synchronized (random) {
            for (y = 0; y < bi.getHeight(); y++) {
                for (x = 0; x < bi.getWidth(); x++)
                    dest.setRGB(x, y, dither(bi.getRGB(x, y)));
            }
        }
    }

    private int bestMatch(int argb) {
        return list[diffuse(argb)].rgb;
    }

    private long minError = -1;

    private int bestMatchIndex = 0;

    int pRed;

    int pBlue;

    int pGreen;

    double totalOdds;

    int error;

    double randomValue;

    double biggestOdd;

    boolean done;

    /**
     * Returns the index of the nearest palette color by squared RGB distance. Ties keep the lowest
     * index, and an exact match returns at once. Not thread-safe, since it writes to instance
     * fields.
     */
    public int diffuse(int argb) {
        // The division extracts the channel: 0x00AB0000 / 0x10000 = 0xAB. Alpha is masked off and
        // ignored.
        pRed = (argb & 0x00ff0000) / 0x10000;
        pGreen = (argb & 0x0000ff00) / 0x100;
        pBlue = (argb & 0x000000ff);
        bestMatchIndex = 0;
        minError = -1;
        for (int i = 0; i < list.length; i++) {
            error = ((list[i].red - pRed) * (list[i].red - pRed))
                    + ((list[i].green - pGreen) * (list[i].green - pGreen))
                    + ((list[i].blue - pBlue) * (list[i].blue - pBlue));
            if (error == 0)
                return i;
            else if (i == 0 || error < minError) {
                bestMatchIndex = i;
                minError = error;
            }
        }
        return bestMatchIndex;
    }

    private int dither(int argb) {
        return list[ditherIndex(argb)].rgb;
    }

    /**
     * Uses the shared fields and the odds stored in list as scratch space, so callers must hold
     * the lock on random. Alpha is ignored.
     */
    private int ditherIndex(int argb) {
        done = false;
        pRed = (argb & 0x00ff0000) / 0x10000;
        pGreen = (argb & 0x0000ff00) / 0x100;
        pBlue = (argb & 0x000000ff) / 1;

        biggestOdd = 0;
        for (int i = 0; i < list.length; i++) {
            error = ((list[i].red - pRed) * (list[i].red - pRed))
                    + ((list[i].green - pGreen) * (list[i].green - pGreen))
                    + ((list[i].blue - pBlue) * (list[i].blue - pBlue));
            if (error == 0)
                return i;

            // Odds are the inverse squared distance: a palette color at distance 3 gets odds 1/9,
            // one at distance 1 gets odds 1. A zero error never gets here because of the early
            // return above.
            list[i].odds = (1 / ((double) error));
            if (list[i].odds > biggestOdd)
                biggestOdd = list[i].odds;
        }

        // done is always false here, so this branch always runs.
        if (!done) {
            totalOdds = 0;
            for (int i = 0; i < list.length; i++) {

                // Entries whose odds fall below biggestOdd / standard are zeroed, so with standard
                // = 2 only colors at most about 1.41 times the nearest distance stay eligible. A
                // standard of 1 or less leaves only the nearest color(s).
                if (list[i].odds < (biggestOdd / standard)) {
                    list[i].odds = 0;
                }

                totalOdds += list[i].odds;
            }

            randomValue = random.nextDouble() * totalOdds;

            double min = 0;
            for (int i = 0; i < list.length; i++) {
                if (list[i].odds != 0) {
                    // Walks the cumulative odds of the surviving entries, so each is picked with
                    // probability odds / totalOdds.
                    if (randomValue <= min + list[i].odds) {
                        return i;
                    }
                    min += list[i].odds;
                }
            }
            // Reached only if rounding leaves randomValue above the last cumulative sum, or if
            // every entry's odds are zero (e.g. an empty palette).
            return 0;
        }

        return 0;
    }
}
