package com.t4l.transition;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Supplies the same two images for every frame and requests alpha only when the transition or
 * either image can show transparency.
 */
public class BasicTransitionAnimation extends TransitionAnimation {

    BufferedImage img1, img2;
    boolean transitionOpaque;
    boolean areFramesOpaque;

    /**
     * Creates a new BasicTransitionAnimation which will use the TransitionManager
     * to draw a transition between two BufferedImages.
     *
     * @param bi1 The first image.
     * @param bi2 The second image.
     * @param transitionName The name of the transition to pass on to the {@link TransitionManager}.
     * @param transitionOptions The name of the options to pass on to the {@link TransitionManager}.
     * @param duration The duration of the transition.
     * @param pauseAtEnd The amount of time to pause the animation at the end, frozen on the final image.
     */
    public BasicTransitionAnimation(BufferedImage bi1, BufferedImage bi2, String transitionName, String transitionOptions, float duration, float pauseAtEnd) {
        // Frame size comes from the first image, and the second is assumed to match it.
        super(new Dimension(bi1.getWidth(), bi1.getHeight()), transitionName, transitionOptions, duration, pauseAtEnd);
        img1 = bi1;
        img2 = bi2;
        transitionOpaque = TransitionManager.isOpaque(transitionName, transitionOptions);
        areFramesOpaque = isOpaque(bi1) && isOpaque(bi2);
    }

    public boolean isFrameAlphaEnabled(int frameNumber) {
        boolean opaque = transitionOpaque && areFramesOpaque;
        return !opaque;
    }

    /**
     * Scans every pixel, so the cost is width × height. It reads each row as default ARGB ints,
     * which holds for any raster layout.
     */
    public static boolean isOpaque(BufferedImage bi) {
        int h = bi.getHeight();
        int w = bi.getWidth();
        int[] t = new int[w];
        for (int y = 0; y < h; y++) {
            bi.getRGB(0, y, w, 1, t, 0, w);
            for (int x = 0; x < t.length; x++) {
                int alpha = ((t[x] >> 24) & 0xff);
                // The threshold is 252 of 255, so alpha values from 252 to 255 pass as opaque.
                if (alpha < 252) // Nearly opaque pixels still count as opaque
                    return false;
            }
        }
        return true;
    }

    public BufferedImage getImage1(int n) {
        return img1;
    }

    public BufferedImage getImage2(int n) {
        return img2;
    }



}
