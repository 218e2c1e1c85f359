/*
 * Adjusts the brightness and contrast of a BufferedImage in place, pixel by pixel. filter maps
 * both settings from 0..1 onto signed factors and builds a 256-entry contrast table once. For each
 * pixel it then shifts the HSB brightness, converts back to RGB and passes each channel through
 * the table, leaving alpha unchanged. toString and fromString write and read the two settings as
 * name=value text.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.BrightnessContrastEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/**
 * Change brightness and/or contrast.
 */
public class BrightnessContrast extends ImageFilter {

    /**
     * A setting of 0.5 means no change; these 0.75 defaults give a brightness shift of +0.5 and a
     * contrast factor of -0.5.
     */
    public static float DEFAULT_BRIGHTNESS = 0.75f;
    public static float DEFAULT_CONTRAST = 0.75f;

    float brightness;
    float contrast;
    transient BrightnessContrastEditor editor = null;

    public String getName() {
        return "fxBrightness";
    }

    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new BrightnessContrastEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof BrightnessContrastEditor) {
            this.editor = (BrightnessContrastEditor) editor;
            editor.setImageFilter(this);
        } else
            editor = new BrightnessContrastEditor(this);
    }

    public BrightnessContrast() {
        this(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
    }

    public BrightnessContrast(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    /**
     * Only preview is filtered, with no scaling for magnification; bi and rect are not read.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized (syncLock) {
            filter(preview);
        }

        return true;
    }

    public void filter(BufferedImage bi) {
        float db = brightness;
        float dc = contrast;

        // Maps 0..1 to -1..1, e.g. 0.75 becomes 0.5, which is later added as 255 * 0.5 = 127.5.
        float bright = (2.0f * db - 1.0f);
        // Inverted mapping that shadows the field: dc 0.5 gives 0 (an identity table), dc 1 gives
        // -1, and dc 0 gives 1, which sends every entry to 128.
        float contrast = 2.0f * (1.0f - dc) - 1.0f;
        int[] ctable = new int[256];
        // Entries move away from 128 for a negative factor and toward it for a positive one; with
        // -0.5, entry 0 becomes -64 and entry 255 becomes 318.
        for (int i = 0; i < 128; i++) {
            ctable[i] = (int) (i + Math.abs(128 - i) * (255.0f * contrast) / 255.0f);
        }
        for (int i = 128; i <= 255; i++) {
            ctable[i] = (int) (i - Math.abs(128 - i) * (255.0f * contrast) / 255.0f);
        }

        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();

        int arraySize = width * height;

        // Obtained from Closet and handed back with putIntArray after the write-back, so it must
        // not be kept after filter returns.
        int[] savePixels = Closet.getIntArray(arraySize);
        int alpha, r, g, b;

        // Reading into an int array assumes one packed ARGB int per pixel.
        raster.getDataElements(0, 0, width, height, savePixels);
        for (int i = 0; i < savePixels.length; i++) {
            int pixel = savePixels[i];
            // extract attributes
            alpha = (pixel >> 24) & 0xff;
            r = (pixel >> 16) & 0xff;
            g = (pixel >> 8) & 0xff;
            b = (pixel >> 0) & 0xff;

            float[] hsl = PixelUtils.RGBtoHSB(r, g, b);
            float nhue = hsl[0];
            float nsat = hsl[1];
            float nbri = hsl[2];

            // The shift is applied on a 0..255 scale and clamped there.
            nbri += (255 * bright);
            nbri = PixelUtils.clamp(nbri, 0, 255);

            int[] newColor = PixelUtils.HSBtoRGB(nhue, nsat, nbri);
            int nr = newColor[0];
            int ng = newColor[1];
            int nb = newColor[2];

            // HSBtoRGB values index ctable directly, so they must lie in 0..255; the clamp applies
            // only to the table output.
            r = PixelUtils.clamp(ctable[nr], 0, 255);
            g = PixelUtils.clamp(ctable[ng], 0, 255);
            b = PixelUtils.clamp(ctable[nb], 0, 255);

            int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);

    }

    public Object clone() throws CloneNotSupportedException {
        return new BrightnessContrast(brightness, contrast);
    }

    public String toString() {
        return new StringBuffer("name=").append(getName()).append(" brightness=").append(brightness).append(" contrast=").append(contrast).toString();
    }

    /**
     * A malformed brightness stops parsing and leaves both values unchanged, while a malformed
     * contrast keeps the newly parsed brightness.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            brightness = Float.parseFloat((String) hash.get("brightness"));
            contrast = Float.parseFloat((String) hash.get("contrast"));
        } catch (NumberFormatException e) { }
    }

}
