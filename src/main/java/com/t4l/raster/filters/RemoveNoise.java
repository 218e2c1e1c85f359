/*
 * Replaces each pixel with a statistic of the square window around it, chosen by type. The mean,
 * median, maximum and minimum types work per channel, while erode copies the whole pixel of the
 * darkest neighbour. filter reads from an unchanged copy of the pixels and writes results to a
 * second array, so every window sees unfiltered values. Window cells that fall off the image stay
 * -1, and trimArray drops them before a statistic is taken. One RemoveNoiseEditor is tied to the
 * filter through getEditor and setEditor.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RemoveNoiseEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * A filter to remove noise from an image using a mean, median, maximum,
 * minimum or erode kernel.
 *
 */
public class RemoveNoise extends ImageFilter {

    @Override
    public String getName() {
        return "fxRemoveNoise";
    }

    public static int TYPE_MEAN = 0;
    public static int TYPE_MEDIAN = 1;
    public static int TYPE_MAX = 2;
    public static int TYPE_MIN = 3;
    public static int TYPE_ERODE = 4;

    
    int type;
    int size; //Side length of the square kernel
    transient RemoveNoiseEditor editor;
    
    public RemoveNoise() {
        this(TYPE_MEAN, 3);
    }

    public RemoveNoise(int type) {
        this(type, 3);
    }

    public RemoveNoise(int type, int size) {
        this.type = type;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void filter(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();

        WritableRaster raster = bi.getRaster();
        int arraySize = width * height;

        int[] savePixels = Closet.getIntArray(arraySize);

        raster.getDataElements(0, 0, width, height, savePixels);

        // This copy is the source for window reads. Reading from savePixels, which is rewritten
        // during the scan, would mix filtered values into later windows.
        int pixels[] = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        int alpha = 0;
        int red = 0;
        int green = 0;
        int blue = 0;

        int alphas[] = new int[(size * size)];
        int reds[] = new int[(size * size)];
        int greens[] = new int[(size * size)];
        int blues[] = new int[(size * size)];
        int i = 0;

        // Half the kernel side rounded down; an even size such as 4 gives hsize 2 and a window
        // from -2 to +1, so it spans exactly size cells per side.
        int hsize = (int) (size * 0.5);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                i = 0;

                alphas = resetArray(alphas);
                reds = resetArray(reds);
                greens = resetArray(greens);
                blues = resetArray(blues);

                // With size 3 the window runs from -1 to +1, so at a corner only the 2 x 2 cells
                // inside the image are sampled. For any size of 1 or more the centre offset 0 is
                // in range, so at least one sample is kept.
                for (int ty = -hsize; ty < size - hsize; ty++) {
                    for (int tx = -hsize; tx < size - hsize; tx++) {
                        if ((x + tx < 0) || (x + tx >= width) || (y + ty < 0) || (y + ty >= height)) {
                            continue;
                        }

                        int pixel = pixels[(y + ty) * width + (x + tx)];
                        alphas[i] = (pixel >> 24) & 0xff;
                        reds[i] = (pixel >> 16) & 0xff;
                        greens[i] = (pixel >> 8) & 0xff;
                        blues[i] = (pixel >> 0) & 0xff;
                        i++;
                    }
                }

                // Erode keeps one neighbour's four channels together, rather than taking each
                // channel on its own.
                if (type == TYPE_ERODE) {
                    savePixels[y * width + x] = erode(alphas, reds, greens, blues);
                } else {
                    if (type == TYPE_MEAN) {
                        alpha = mean(alphas);
                        red = mean(reds);
                        green = mean(greens);
                        blue = mean(blues);
                    } else if (type == TYPE_MEDIAN) {
                        alpha = median(alphas);
                        red = median(reds);
                        green = median(greens);
                        blue = median(blues);
                    } else if (type == TYPE_MAX) {
                        alpha = maximum(alphas);
                        red = maximum(reds);
                        green = maximum(greens);
                        blue = maximum(blues);
                    } else if (type == TYPE_MIN) {
                        alpha = minimum(alphas);
                        red = minimum(reds);
                        green = minimum(greens);
                        blue = minimum(blues);
                    }

                    savePixels[y * width + x] = (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
                }
            }
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }

    /**
     * Returns a new array of the same length filled with -1, which marks an unused cell. Channels
     * are 0..255, so -1 never matches real data.
     */
    private int[] resetArray(int col[]) {
        int ret[] = new int[col.length];
        for (int i = 0; i < col.length; i++) {
            ret[i] = -1;
        }
        return ret;
    }

    /**
     * Copies the values that are not -1, in order, into an array sized to their count.
     */
    private int[] trimArray(int col[]) {
        int c = 0;
        for (int i = 0; i < col.length; i++) {
            if (col[i] != -1) {
                c++;
            }
        }

        int ret[] = new int[c];
        c = 0;
        for (int i = 0; i < col.length; i++) {
            if (col[i] != -1) {
                ret[c] = col[i];
                c++;
            }
        }
        return ret;
    }

    /**
     * With an even count the two middle values are averaged and truncated, so corner samples 10,
     * 20, 30 and 40 give (20 + 30) / 2 = 25.
     */
    private int median(int col[]) {
        int m[] = trimArray(col);
        Arrays.sort(m);

        int middle = (m.length / 2);

        if (m.length % 2 == 1) {
            return m[middle];
        } else {
            return (int) ((m[middle - 1] + m[middle]) / 2.0);
        }
    }

    /**
     * The average is truncated toward zero, so 10, 11 and 13 give 11.
     */
    private int mean(int col[]) {

        int m[] = trimArray(col);
        double sum = 0;

        for (int i = 0; i < m.length; i++) {
            sum += m[i];
        }
        return (int) (sum / m.length);
    }

    private int maximum(int col[]) {
        int m[] = trimArray(col);

        // This start of 0, and the 255 in minimum, are the channel bounds, so every real sample
        // can replace them.
        int max = 0;
        for (int i = 0; i < m.length; i++) {
            if (m[i] > max) {
                max = m[i];
            }
        }

        return max;

    }

    private int minimum(int col[]) {
        int m[] = trimArray(col);

        int max = 255;
        for (int i = 0; i < m.length; i++) {
            if (m[i] < max) {
                max = m[i];
            }
        }

        return max;
    }

    /**
     * All four arrays were filled at the same index for each cell, so after trimming, index i
     * still means one pixel in every array. Intensity uses the same weights as
     * PixelUtils.getIntensity. The strict less-than keeps the first darkest cell in row-major
     * order, and if no cell is below 255 the first cell is used.
     */
    private int erode(int a[], int r[], int g[], int b[]) {
        int aa[] = trimArray(a);
        int rr[] = trimArray(r);
        int gg[] = trimArray(g);
        int bb[] = trimArray(b);

        int dark = 255;
        int d = 0;

        for (int i = 0; i < aa.length; i++) {
            int cdark = (int) (0.3 * rr[i] + 0.59 * gg[i] + 0.11 * bb[i]);
            if (cdark < dark) {
                dark = cdark;
                d = i;
            }
        }
        return (aa[d] << 24) | (rr[d] << 16) | (gg[d] << 8) | (bb[d] << 0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new RemoveNoise(type, size);
    }

    /**
     * Created on the first request and reused after that.
     */
    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new RemoveNoiseEditor(this);
        }
        return editor;
    }

    /**
     * A RemoveNoiseEditor is kept and bound to this filter. Any other editor, or null, is replaced
     * by a new RemoveNoiseEditor.
     */
    @Override
    public void setEditor(ImageFilterEditor edit) {
        if (edit instanceof RemoveNoiseEditor) {
            this.editor = (RemoveNoiseEditor) edit;
            edit.setImageFilter(this);
        } else {
            this.editor = new RemoveNoiseEditor(this);
        }
    }

    /**
     * Runs the full filter over the whole preview image while holding syncLock, and always reports
     * true.
     */
    @Override
    public boolean previewFilter(BufferedImage view, BufferedImage preview, Rectangle2D rect, double magnification) {
            synchronized (syncLock) {
                filter(preview);
            }
        return true;
    }

}
