package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * A Diffusion filter. Reduces the image to the 216 web-safe colors, spreading
 * the error of each pixel over the pixels after it so that the tones between
 * those colors appear as patterns of dots.
 */
public class Diffusion extends ImageFilter {
    /** Floyd-Steinberg error diffusion: 7/16 right, 3/16 down left, 5/16 down, 1/16 down right. */
    public static final int FLOYDSTEINBERG = 0;

    int type;

    public String getName() {
        return "fxDiffusion";
    }

    public Diffusion() {
        this(FLOYDSTEINBERG);
    }

    public Diffusion(int type) {
        if (type != FLOYDSTEINBERG)
            throw new IllegalArgumentException("Unknown diffusion type: " + type);
        this.type = type;
    }

    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        // the errors of this row and the next, per channel
        float[][] error = new float[2][(w + 2) * 3];
        for (int y = 0; y < h; y++) {
            // Two error rows swap by y % 2; index (x + 1) * 3 holds pixel x, so the pixels to
            // either side land inside the padded row without bounds checks.
            float[] current = error[y % 2], next = error[(y + 1) % 2];
            // The next row still holds the errors from two rows back, so it is cleared first.
            java.util.Arrays.fill(next, 0);
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                // The alpha is kept as it is.
                int result = p & 0xff000000;
                for (int c = 0; c < 3; c++) {
                    int shift = 16 - 8 * c;
                    float v = ((p >> shift) & 0xff) + current[(x + 1) * 3 + c];
                    // Six levels per channel (0, 51, ... 255) give 6 * 6 * 6 = 216 colors; the
                    // clamp holds sums the error pushed past 0..255. v = 140 rounds to level 3
                    // (153), leaving an error of -13.
                    int level = Math.max(0, Math.min(5, Math.round(v / 51)));
                    float e = v - level * 51;
                    result |= (level * 51) << shift;
                    current[(x + 2) * 3 + c] += e * 7 / 16;
                    next[x * 3 + c] += e * 3 / 16;
                    next[(x + 1) * 3 + c] += e * 5 / 16;
                    next[(x + 2) * 3 + c] += e / 16;
                }
                pixels[y * w + x] = result;
            }
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public Object clone() throws CloneNotSupportedException {
        return new Diffusion(type);
    }
}
