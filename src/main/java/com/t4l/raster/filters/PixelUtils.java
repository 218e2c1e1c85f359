/*
 * Static helpers that treat a pixel as one packed int: alpha in the top 8 bits, then red, green
 * and blue in 8 bits each. Most methods unpack the channels with shift-and-mask, change them and
 * repack them, keeping alpha unless setAlpha replaces it. antialiasPixel edits an image's int
 * buffer in place, and adjustBrightness passes its work to darken or lighten. RGBtoHSB and
 * HSBtoRGB use a 0..255 scale for hue, saturation and brightness. RGBtoHSB_COLOR uses 0..1 and
 * works through shared static fields.
 */
package com.t4l.raster.filters;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * A number of useful methods for manipulating pixels and colors in a BufferedImage.
 *
 */
public class PixelUtils {

    /**
     * Clamp a value to the range a..b
     */
    public static int clamp(int c, int a, int b) {
        return c < a ? a : (c > b ? b : c);
    }

    /**
     * Clamp a value to the range a..b
     */
    public static float clamp(float c, float a, float b) {
        return c < a ? a : (c > b ? b : c);
    }

    /**
     * Replaces the pixel at (x, y) with the integer average of the red, green and blue of its
     * in-image neighbours, and keeps its own alpha. The image must be backed by a DataBufferInt
     * holding one packed ARGB int per pixel, or the cast fails, and (x, y) must lie inside the
     * image. Example: a corner pixel has three neighbours, so reds 10, 11 and 12 sum to 33 and
     * give 11.
     */
    public static void antialiasPixel(BufferedImage img, int x, int y) {
        int pixels[] = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        int width = img.getWidth();
        int height = img.getHeight();
        int r = 0, g = 0, b = 0;
        int c = 0;

        // The loops run from x-1 and y-1 to x+1 and y+1 and skip the centre pixel, so the eight
        // neighbours inside the image are averaged.
        for (int py = y - 1; py <= y + 1; py++) {
            if (py < 0 || py >= height) {
                continue;
            }
            for (int px = x - 1; px <= x + 1; px++) {
                if (px < 0 || px >= width || (px == x && py == y)) {
                    continue;
                }
                c++;
                r += (pixels[py * width + px] >> 16) & 0xff;
                g += (pixels[py * width + px] >> 8) & 0xff;
                b += (pixels[py * width + px] >> 0) & 0xff;
            }
        }

        int a = (pixels[y * width + x] >> 24) & 0xff;

        // When the image is a single pixel no neighbour counts, c stays 0, and the pixel is left
        // unchanged, which also avoids dividing by zero.
        if (c > 0) {
            int rgb = (a << 24) | ((r / c) << 16) | ((g / c) << 8) | ((b / c) << 0);
            pixels[y * width + x] = rgb;
        }
    }

    /**
     * Out-of-range values of a are clamped to 0..1 first. At 0.5 rgb is returned as is. At 0.25 it
     * darkens with percent 0.5 and at 0.75 it lightens with percent 0.5, so 0 and 1 reach full
     * strength 1.
     */
    public static int adjustBrightness(int rgb, float a) {
        if (a > 1) {
            a = 1;
        }
        if (a < 0) {
            a = 0;
        }
        int newrgb = 0;
        if (a == 0.5f) {
            newrgb = rgb;
        } else if (a < 0.5f) {
            newrgb = darken(rgb, (0.5f - a) * 2);
        } else {
            newrgb = lighten(rgb, (a - 0.5f) * 2);
        }
        return newrgb;
    }

    public static int lighten(int rgb, float percent) {
        // The shift binds before the mask, so each line reads (rgb >> n) & 0xff. The mask drops
        // the sign bits that >> copies in when alpha is 128 or more.
        int a = rgb >> 24 & 0xff;
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb >> 0 & 0xff;

        // m is the truncated amount added to each channel. With percent 0.5, m is 127, so red 200
        // is at least 255 - m = 128 and saturates to 255, while red 100 becomes 227.
        int m = (int) (255 * percent);

        if (r >= (255 - m)) {
            r = 255;
        } else {
            r = r + m;
        }
        if (g >= (255 - m)) {
            g = 255;
        } else {
            g = g + m;
        }
        if (b >= (255 - m)) {
            b = 255;
        } else {
            b = b + m;
        }
        rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
        return rgb;
    }

    public static int darken(int rgb, float percent) {
        int a = rgb >> 24 & 0xff;
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb >> 0 & 0xff;

        // m is subtracted from each channel with a floor of 0. With percent 0.5, m is 127, so
        // green 100 becomes 0 and green 200 becomes 73.
        int m = (int) (255 * percent);

        if (r <= m) {
            r = 0;
        } else {
            r = r - m;
        }
        if (g <= m) {
            g = 0;
        } else {
            g = g - m;
        }
        if (b <= m) {
            b = 0;
        } else {
            b = b - m;
        }
        rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
        return rgb;
    }

    /**
     * Keeps red, green and blue and replaces alpha with 255 * percent, truncated and not clamped:
     * 1.0 gives 255 and 0.5 gives 127.
     */
    public static int setAlpha(int rgb, float percent) {
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb >> 0 & 0xff;

        int a = (int) (255 * percent);
        rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
        return rgb;
    }

    /**
     * Convert a Color to an int
     */
    public static int color2int(Color c) {
        return ((c.getAlpha() << 24) | c.getRed() << 16 | c.getGreen() << 8 | c.getBlue() << 0);
    }

    /**
     * Undoes color2int, so a packed value passes through both methods unchanged.
     */
    public static Color int2color(int i) {
        return new Color((i >> 16) & 0xff, (i >> 8) & 0xff, (i >> 0) & 0xff, (i >> 24) & 0xff);
    }

    public static int getIntensity(int rgb) {
        return getIntensity((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, (rgb >> 0) & 0xff);
    }

    /**
     * The weights add up to 1.0 and the result is truncated, so channels in 0..255 give a result
     * in 0..255, with green weighted most.
     */
    public static int getIntensity(int r, int g, int b) {
        return (int) (0.3 * r + 0.59 * g + 0.11 * b);
    }

    /**
     * Takes channels in 0..255 and returns hue, saturation and brightness, each scaled to 0..255
     * and clamped; black returns zeros early. Example: (255, 0, 0) gives [0, 255, 255]. Pure green
     * takes the g == max branch, giving 120 degrees, which scales to 120 * 255 / 360 = 85.
     */
    public static float[] RGBtoHSB(int R, int G, int B) {
        float r = (float) R;
        float g = (float) G;
        float b = (float) B;

        float ret[] = new float[3];
        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;

        float max, min;

        //Calculate maximum
        max = (r >= g && r >= b) ? r : (g >= b) ? g : b;

        //Calculate minimum
        min = (r <= g && r <= b) ? r : (g <= b) ? g : b;

        //Value is maximum
        float v = max;

        //Saturation
        float s = 0;

        if (max > 0) {
            s = max - min;
        } else {
            return ret;
        }

        //Hue
        float h = 0;

        float dif = max - min;

        // The checks test green first, then blue, then red, so yellow (255, 255, 0) takes the
        // green branch: (0 - 255) / 255 * 60 + 120 = 60 degrees. A grey pixel has max equal to
        // min, so it keeps hue 0 and never divides by a zero dif.
        if (max > min) {
            if (g == max) {
                h = (b - r) / dif * 60 + 120;
            } else if (b == max) {
                h = (r - g) / dif * 60 + 240;
            } else if (b > g) {
                h = (g - b) / dif * 60 + 360;
            } else {
                h = (g - b) / dif * 60;
            }

            if (h < 0) {
                h += 360;
            }
        } else {
            h = 0;
        }
        h = h * 255 / 360;
        s = s / max * 255;

        ret[0] = clamp(h, 0, 255);
        ret[1] = clamp(s, 0, 255);
        ret[2] = clamp(v, 0, 255);

        return ret;
    }

    /**
     * Reverses RGBtoHSB on the same 0..255 scales. Hue goes back to degrees, dif is the gap
     * between the largest and smallest channel, and each 60-degree sector ramps one channel
     * between min and max; results are truncated. Example: H 85 is 120 degrees, which lands in the
     * under-180 sector, so V 255 and S 255 give (0, 255, 0).
     */
    public static int[] HSBtoRGB(float H, float S, float V) {
        int ret[] = new int[3];

        ret[0] = 0;
        ret[1] = 0;
        ret[2] = 0;

        float r, g, b;
        if (S == 0) {
            r = (int) V;
            g = (int) V;
            b = (int) V;
        } else {
            H = H * 360.0f / 255.0f;
            float max = V;
            float dif = V * S / 255.0f;
            float min = V - dif;

            float h = H;

            if (H < 60) {
                r = max;
                g = h * dif / 60 + min;
                b = min;
            } else if (H < 120) {
                r = -(h - 120) * dif / 60 + min;
                g = max;
                b = min;
            } else if (H < 180) {
                r = min;
                g = max;
                b = (h - 120) * dif / 60 + min;
            } else if (H < 240) {
                r = min;
                g = -(h - 240) * dif / 60 + min;
                b = max;
            } else if (H < 300) {
                r = (h - 240) * dif / 60 + min;
                g = min;
                b = max;
            } else if (H <= 360) {
                r = max;
                g = min;
                b = -(h - 360) * dif / 60 + min;
            } else {
                r = 0;
                g = 0;
                b = 0;
            }
        }

        ret[0] = (int) (r);
        ret[1] = (int) (g);
        ret[2] = (int) (b);
        return ret;
    }
    /**
     * Scratch values for RGBtoHSB_COLOR, shared by every caller.
     */
    static float hueT = 0.0f, saturationT = 0.0f, brightnessT = 0.0f,
            cmax = 0.0f, cmin = 0.0f, redc = 0.0f, greenc = 0.0f, bluec = 0.0f;
    /**
     * RGBtoHSB_COLOR returns this same array each time, so the next call overwrites a result the
     * caller has kept.
     */
    static float[] HSB_RESULT = new float[3];

    /**
     * Returns hue, saturation and brightness, each in 0..1. cmax is a float, so the differences
     * divide as floats. Example: (0, 255, 0) gives redc 1, greenc 0 and bluec 1, so hue is (2 + 1
     * - 1) / 6 = 0.333.
     */
    public static final float[]
            RGBtoHSB_COLOR(int r, int g, int b) {
        cmax = (r > g) ? r : g;

        if (b > cmax) {
            cmax = b;
        }

        cmin = (r < g) ? r : g;

        if (b < cmin) {
            cmin = b;
        }
        brightnessT = cmax / 255.0f;

        if (cmax != 0) {
            saturationT = (cmax - cmin) / cmax;
        } else {
            saturationT = 0;
        }

        if (saturationT == 0) {
            hueT = 0;
        } else {
            redc = (cmax - r) / (cmax - cmin);
            greenc = (cmax - g) / (cmax - cmin);
            bluec = (cmax - b) / (cmax - cmin);

            if (r == cmax) {
                hueT = bluec - greenc;

            } else if (g == cmax) {
                hueT = 2.0f + redc - bluec;

            } else {
                hueT = 4.0f + greenc - redc;

            }

            hueT = hueT / 6.0f;

            if (hueT < 0) {
                hueT = hueT + 1.0f;

            }
        }
        HSB_RESULT[0] = hueT;
        HSB_RESULT[1] = saturationT;
        HSB_RESULT[2] = brightnessT;
        return HSB_RESULT;
    }
}
