/*
 * Draws the image as a colored pencil sketch. For each pixel it measures edge strength, darkness
 * and a diagonal hatch pattern, and uses them to blend from white paper toward the pixel's own
 * color. The editor is created lazily and bound to this filter, and toString and fromString carry
 * only the amount.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ColoredPencilEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A Colored Pencil filter. Draws the image as a pencil sketch on white paper:
 * a light wash of its colors, with its edges drawn in those colors and diagonal hatching in the dark
 * areas.  The amount sets how strongly faint edges show.
 */
public class ColoredPencil extends ImageFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    float amount;
    transient ColoredPencilEditor editor;

    public String getName() {
        return "fxColoredPencil";
    }

    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new ColoredPencilEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof ColoredPencilEditor) { this.editor = (ColoredPencilEditor)editor;
            editor.setImageFilter(this);
        } else editor = new ColoredPencilEditor(this);
    }

    public ColoredPencil() {
        this(DEFAULT_AMOUNT);
    }

    public ColoredPencil(float amount) {
        this.amount = amount;
    }

    public float getAmount() { return amount;}

    public void setAmount(float amount) { this.amount = amount;}

    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] src = bi.getRGB(0, 0, w, h, null, 0, w);
        // Results go to a separate array so the edge test always reads the original, unchanged
        // neighbors.
        int[] dest = new int[src.length];
        // Scales edge strength: amount 0.5 gives 1.5/255 and amount 0 gives 0.5/255, so faint
        // edges show more as the amount grows.
        float gain = (0.5f + amount * 2) / 255f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src[y * w + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                float edge = 0;
                // Shifts 0, 8 and 16 test the blue, green and red channels; the strongest edge of
                // the three wins.
                for (int shift = 0; shift < 24; shift += 8)
                    edge = Math.max(edge, Edge.sobel(src, w, h, x, y, shift));
                // Luminance-weighted darkness: a white pixel gives 0 and a black pixel gives 1.
                float dark = 1 - (0.30f * r + 0.59f * g + 0.11f * b) / 255f;
                // pencil strokes run diagonally, more of them where the image is dark
                float hatch = ((x + y) % 4 == 0) ? dark * 0.6f : ((x - y + 4000) % 6 == 0 ? dark * dark * 0.4f : 0);
                // The 0.2 floor leaves a light wash everywhere: with r = 100 and t = 0.2, red
                // becomes 255 + 0.2 * (100 - 255) = 224; t = 1 keeps the original color.
                float t = Math.min(1, 0.2f + edge * gain + hatch);
                // The alpha byte is carried over unchanged.
                int result = p & 0xff000000;
                result |= (int) (255 + t * (r - 255)) << 16;
                result |= (int) (255 + t * (g - 255)) << 8;
                result |= (int) (255 + t * (b - 255));
                dest[y * w + x] = result;
            }
        }
        bi.setRGB(0, 0, w, h, dest, 0, w);
    }

    public Object clone() throws CloneNotSupportedException {
        return new ColoredPencil(amount);
    }

    public String toString() {
        return new StringBuffer("name=").append(getName())
        .append(" amount=").append(amount)
            .toString();
    }

    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // If the value fails to parse, amount keeps its current value.
            amount = Float.parseFloat((String)hash.get("amount"));
        } catch(java.lang.NumberFormatException nfe) {
        }
    }
}
