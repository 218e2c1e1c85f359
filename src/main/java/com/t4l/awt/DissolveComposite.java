package com.t4l.awt;

import com.t4l.Closet;

import java.awt.BorderLayout;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Java2D Composite implementation to compute a "dissolve"
 * transition.
 *
 * The randomSeed is used to create the pattern for the
 * dissolution dots.  If you want an animated, flickering
 * dissolve, then set it to true.  If you want a steady,
 * non-changing dissolve, set it to false. 
 *
 */
class DissolveComposite implements Composite, CompositeContext {
    float fraction;
    int size;
    boolean randomSeed;

    int[] srcData;
    int[] dstData;
    int[] outData;

    public DissolveComposite(float progress, int size, boolean randomSeed) {
        if (progress <= 0)
            fraction = 0;
        else if (progress >= 1) {
            fraction = 1;
        } else
            fraction = progress;

        this.randomSeed = randomSeed;

        if (size <= 0) {
            // A non-positive size is derived from progress: fraction 0.5 gives 5, fraction 1 gives
            // 9.
            this.size = ((int) (fraction * 8)) + 1;
        } else
            this.size = size;
    }

    // this object is its own context
    public CompositeContext createContext(ColorModel srcModel,
            ColorModel dstModel, RenderingHints hints) {
        return this;
    }

    // we only have one context
    public void dispose() {
        // Returns the pooled buffers and drops the references, so a later compose allocates
        // fresh ones.
        if (srcData == null)
            return;
        Closet.putIntArray(srcData);
        Closet.putIntArray(dstData);
        Closet.putIntArray(outData);
        srcData = null;
        dstData = null;
        outData = null;
    }


    public static void main(String[] args) {
        JFrame frame = new JFrame("Dissolve Test");
        frame.getContentPane().setLayout(new BorderLayout());

        final JSlider s1 = new JSlider(0, 100, 50);
        final JSlider s2 = new JSlider(0, 10, 4);

        frame.getContentPane().add(s1, BorderLayout.NORTH);
        frame.getContentPane().add(s2, BorderLayout.SOUTH);
        final DissolveTestPanel panel = new DissolveTestPanel();
        frame.getContentPane().add(panel);
        s1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                panel.setProgress(((float) s1.getValue())
                        / ((float) s1.getMaximum()));
            }
        });
        s2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                panel.setSize(s2.getValue());
            }
        });
        frame.pack();
        frame.show();
    }

    // Java2D entry point into the compositor

    public void compose(Raster src, Raster dstIn, WritableRaster out) {
        int width = src.getWidth();
        int height = src.getHeight();

        // Buffers are allocated on the first call, and again whenever a larger raster arrives.
        if (srcData == null || srcData.length < width * height) {
            srcData = Closet.getIntArray(width * height);
            dstData = Closet.getIntArray(width * height);
            outData = Closet.getIntArray(width * height);
        }
        // first, copy the data from the two input rasters
        src.getDataElements(0, 0, width, height, srcData);
        dstIn.getDataElements(0, 0, width, height, dstData);

        int base = 333;
        if (randomSeed) {
            // A fresh seed on each compose gives a flickering pattern. The fixed 333 repeats the
            // same pattern every frame.
            base = 200 + ((int) (200 * Math.random()));
        }

        int len;
        int ptr;
        // the amount of cutoff in the showing of the source picture
        // against the non-showing of the dst picture
        int dissolveOver = (int) ((fraction * 100) + 1);

        // the complementary fraction of the destination picture
        float invFraction = 1 - fraction;

        // for single pixel dots, round the factors down to steps of 1/20
        if (size == 1) {
            // Rounds fraction down to steps of 1/20 and changes the field itself, so later calls
            // see the rounded value. Neither fraction nor invFraction is read after this.
            fraction = ((int) (fraction * 20)) / 20f;
            invFraction = ((int) (invFraction * 20)) / 20f;
            // traverse the image pixel by pixel for one pixel size dissolution
            for (int jj = 0; jj < height; jj++) {
                for (int ii = 0; ii < width; ii++) {
                    ptr = jj * width + ii;
                    // advance the pseudo-random sequence
                    base = base * 13 + 100;
                    int rand = base % 100;

                    if (rand < 0)
                        rand = -rand;

                    if (rand < dissolveOver) {
                        // take the pixel from the source
                        outData[ptr] = srcData[ptr];
                    } else {
                        // keep the pixel from the destination
                        outData[ptr] = dstData[ptr];
                    }
                }
            }
        } else {
            // Each block is size x size pixels and uses one random draw per block.
            for (int jj = 0; jj < height; jj += size) {
                for (int ii = 0; ii < width; ii += size) {
                    // advance the pseudo-random sequence
                    base = base * 13 + 100;
                    int rand = base % 100;

                    if (rand < 0)
                        rand = -rand;

                    if (rand < dissolveOver) {
                        for (int i = 0; i < size; i++) {
                            ptr = jj * width + ii + (i * width);
                            len = size;
                            // Clamps the last rows to the buffer end. Blocks at the right edge
                            // still copy size pixels, which spills into the start of the next row.
                            if (ptr + len > outData.length)
                                len = outData.length - ptr;
                            if (len > 0) {
                                System.arraycopy(srcData, ptr, outData, ptr,
                                        len);
                            }
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            ptr = jj * width + ii + (i * width);
                            len = size;
                            if (ptr + len > outData.length)
                                len = outData.length - ptr;
                            if (len > 0) {
                                System.arraycopy(dstData, ptr, outData, ptr, len);
                            }
                        }
                    }
                }
            }
        }

        // copy our data to the output raster
        out.setDataElements(0, 0, width, height, outData);
    }
}
