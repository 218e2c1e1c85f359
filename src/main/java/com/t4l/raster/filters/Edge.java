/*
 * Finds edges in an image and draws them as dark lines on white. For every pixel, filter asks
 * sobel for the gradient size of blue, green and red separately. It scales that size by a gain
 * taken from amount, caps it at 255 and inverts it, so strong edges come out dark and flat areas
 * white, while alpha is kept. toString and fromString carry only the amount.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.EdgeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * An Edge filter. Finds the edges of the image with a Sobel operator and draws
 * them as dark lines, in their own colors, on white.  The amount sets how strongly
 * faint edges show.
 */
public class Edge extends ImageFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    float amount;
    transient EdgeEditor editor;

    public String getName() {
        return "fxEdge";
    }

    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new EdgeEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof EdgeEditor) { this.editor = (EdgeEditor)editor;
            editor.setImageFilter(this);
        } else editor = new EdgeEditor(this);
    }

    public Edge() {
        this(DEFAULT_AMOUNT);
    }

    public Edge(float amount) {
        this.amount = amount;
    }

    public float getAmount() { return amount;}

    public void setAmount(float amount) { this.amount = amount;}

    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        // Results go to a separate array so that sobel always reads the original neighbours, never
        // pixels that were already filtered.
        int[] dest = new int[src.length];
        // The gain runs from 0.5 at amount 0 to 2.5 at amount 1. At the default amount of 0.5 the
        // gain is 1.5, so a gradient of 100 becomes 150 and the channel becomes 105.
        float gain = 0.5f + amount * 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int result = src[y * w + x] & 0xff000000;
                for (int shift = 0; shift < 24; shift += 8) {
                    int m = Math.min(255, (int) (sobel(src, w, h, x, y, shift) * gain));
                    result |= (255 - m) << shift;
                }
                dest[y * w + x] = result;
            }
        }
        bi.setRGB(0, 0, w, h, dest, 0, w);
    }

    /**
     * The size of the gradient of one channel at (x, y); pixels past the edges repeat the
     * edge pixels.
     */
    static float sobel(int[] p, int w, int h, int x, int y, int shift) {
        // Clamping the neighbour positions makes border pixels reuse their own row or column.
        int x0 = Math.max(0, x - 1), x2 = Math.min(w - 1, x + 1);
        int y0 = Math.max(0, y - 1), y2 = Math.min(h - 1, y + 1);
        int a = (p[y0 * w + x0] >> shift) & 0xff, b = (p[y0 * w + x] >> shift) & 0xff, c = (p[y0 * w + x2] >> shift) & 0xff;
        int d = (p[y * w + x0] >> shift) & 0xff, f = (p[y * w + x2] >> shift) & 0xff;
        int g = (p[y2 * w + x0] >> shift) & 0xff, k = (p[y2 * w + x] >> shift) & 0xff, l = (p[y2 * w + x2] >> shift) & 0xff;
        int gx = (c + 2 * f + l) - (a + 2 * d + g);
        int gy = (g + 2 * k + l) - (a + 2 * b + c);
        // A hard step from 0 to 255 across the kernel gives gx = 1020, which the division by 4
        // scales down to 255.
        return (float) Math.sqrt(gx * gx + gy * gy) / 4;
    }

    public Object clone() throws CloneNotSupportedException {
        return new Edge(amount);
    }

    public String toString() {
        return new StringBuffer("name=").append(getName())
        .append(" amount=").append(amount)
            .toString();
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // A non-numeric value leaves the amount unchanged.
            amount = Float.parseFloat((String)hash.get("amount"));
        } catch(java.lang.NumberFormatException nfe) {
        }
    }
}
