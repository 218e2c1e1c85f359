/*
 * Blends a layer of random noise over an image. filter fills a temporary opaque ARGB image with
 * random grey or colour values, then draws it onto the target with a source-over composite whose
 * alpha is amount, so 0 leaves the image as it was and 1 covers it fully. The random source is
 * created on first use and reused across calls, and the editor is built on first request. clone
 * copies the three settings into a fresh instance, without the editor or the random source.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.NoiseEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * Adds noise to an image.
 * 
 */
public class Noise extends ImageFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    static boolean DEFAULT_MONOCHROME = true;
    static boolean DEFAULT_GAUSSIAN = false;
    
    /**
     * Opacity of the noise layer, passed as the AlphaComposite alpha, which must lie in 0..1 or
     * AlphaComposite.getInstance throws IllegalArgumentException.
     */
    float amount;
    boolean monochrome;
    boolean gaussian = DEFAULT_GAUSSIAN;
    transient Random rnd;
    transient NoiseEditor editor;

    @Override
    public String getName() {
        return "fxNoise"; // I18n
    }
    
    public Noise() {
        this(DEFAULT_AMOUNT, DEFAULT_MONOCHROME, DEFAULT_GAUSSIAN);
    }
    
    public Noise(final float amount, final boolean monochrome, final boolean gaussian) {
        this.amount = amount;
        this.monochrome = monochrome;
        this.gaussian = gaussian;
    }

    public void setAmount(final float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public boolean isMonochrome() {
        return monochrome;
    }

    public void setMonochrome(final boolean monochrome) {
        this.monochrome = monochrome;
    }
    
    public boolean isGaussian() {
        return gaussian;
    }
    
    public void setGaussian(final boolean gaussian) {
        this.gaussian = gaussian;
    }

    @Override
    public void filter(final BufferedImage bi) {
        final int width = bi.getWidth();
        final int height = bi.getHeight();
         
        final BufferedImage temp = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final WritableRaster raster = temp.getRaster();
        final int arraySize = width * height;
        // Scratch array borrowed from Closet and handed back at the end of filter; the fill loop
        // runs over its whole length.
        final int[] _savePixels=Closet.getIntArray(arraySize);
        final int[] savePixels=_savePixels;
        raster.getDataElements(0, 0, width, height, savePixels);

        for (int i = 0; i < savePixels.length; i++) {
            // Noise pixels are fully opaque; how much of them shows is set only by amount when the
            // layer is drawn.
            final int a = 0xff;
            int r, g, b;
            // Monochrome noise uses one value for all three channels, which makes it grey.
            if (monochrome) {
                r = randomColor(gaussian);
                g = r;
                b = g;
            } else {
                r = randomColor(gaussian);
                g = randomColor(gaussian);
                b = randomColor(gaussian);
            }

            final int rgb = (a << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, width, height, savePixels);

        final Graphics2D g2 = bi.createGraphics();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, amount));
        g2.drawImage(temp, 0, 0, null);
        g2.dispose();

        // The temporary image and array are returned only after drawImage, which still reads them.
        ImageUtilities.checkinImage(temp);
        Closet.putIntArray(savePixels);
    }

    private int randomColor(final boolean g) {
        if (rnd == null) {
            rnd = new Random();
        }
        int ret=0;
        if(g){
            // Gaussian values centre on 128 with a standard deviation of 128, so roughly a third
            // fall outside 0..255 and are clamped to 0 or 255.
            ret = (int) (128. + 128. * rnd.nextGaussian());
        }
        else{
            // Uniform values run 0..254, because nextFloat stays below 1 and the cast truncates:
            // 0xff * 0.999 gives 254.
            ret=(int) (0xff * rnd.nextFloat());
        }
        return clamp(ret, 0, 0xff);
    }

    private final int clamp(final int x, final int a, final int b) {
        return (x < a) ? a : (x > b) ? b : x;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Noise(amount,monochrome,gaussian);
    }
    
    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new NoiseEditor(this);
        }
        return editor;
    }

    /**
     * Keeps a supplied NoiseEditor and points it at this filter; an editor of any other type is
     * replaced by a new NoiseEditor.
     */
    public void setEditor(final ImageFilterEditor editor) {
        if (editor instanceof NoiseEditor) {
            this.editor = (NoiseEditor) editor;
            editor.setImageFilter(this);
        }
        else {
            this.editor=new NoiseEditor(this);
        }
    }

    @Override
    public boolean previewFilter(final BufferedImage bi, final BufferedImage preview, final Rectangle2D rect, final double maginification) {
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }
}
