/*
 * Bends the pixels inside a circle into concentric waves. Each pixel inside the radius is copied
 * from a source point shifted by a sine of its distance from the centre, and the shift fades
 * linearly to zero at the rim. Centre, diameter, wavelength and amplitude are stored as fractions
 * and turned into pixels in filter. Pixels outside the circle keep their values.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.RippleEditor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * A filter which distorts an image by putting it through a ripple effect.
 */
public class Ripple extends ImageFilter {

    public static float DEFAULT_CX = 0.5f;
    public static float DEFAULT_CY = 0.5f;
    public static float DEFAULT_DIAMETER = 0.5f;
    public static float DEFAULT_WAVELENGTH = 0.2f;
    public static float DEFAULT_AMPLITUDE = 0.2f;

    @Override
    public String getName() {
        return "fxRipple";
    }

    float cx;//0..1
    float cy;//0..1
    float diameter;//0..1
    float wavelength;//0..1
    float amplitude;//0..1
    transient RippleEditor editor;
    
    public Ripple() {
        this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_WAVELENGTH, DEFAULT_AMPLITUDE);
    }

    public Ripple(float cx, float cy, float diameter, float wavelength, float amplitude) {
        this.cx = cx;
        this.cy = cy;
        this.diameter = diameter;
        this.wavelength = wavelength;
        this.amplitude = amplitude;
    }

    public float getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(float amplitude) {
        this.amplitude = amplitude;
    }

    public float getWavelength() {
        return wavelength;
    }

    public void setWavelength(float wavelength) {
        this.wavelength = wavelength;
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getDiameter() {
        return diameter;
    }

    public void setDiameter(float diameter) {
        this.diameter = diameter;
    }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new RippleEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof RippleEditor) {
            this.editor = (RippleEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new RippleEditor(this);
        }
    }

    @Override
    public void filter(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();

        float centerX = width * cx;
        float centerY = height * cy;

        // The diameter is a fraction of the shorter side, and wavelength and amplitude are
        // fractions of half that diameter. With the defaults on a 200 x 100 image, the centre is
        // (100, 50), the diameter 50, the radius 25, and the wavelength and amplitude are both 5.
        float fdiameter = Math.min(width, height) * diameter;
        float fwavelength = (fdiameter * wavelength) * 0.5f;
        float famplitude = (fdiameter * amplitude) * 0.5f;

        WritableRaster raster = bi.getRaster();
        int arraySize = width * height;

        int[] savePixels = Closet.getIntArray(arraySize);

        raster.getDataElements(0, 0, width, height, savePixels);

        //This creates a duplicate of the pixel data
        int pixels[] = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

        float radius = fdiameter / 2;

        int startx = (int) (centerX - radius);
        int starty = (int) (centerY - radius);
        int endx = (int) (startx + fdiameter);
        int endy = (int) (starty + fdiameter);

        // Clipping the circle's bounding box keeps the scan inside the image when the circle
        // crosses an edge.
        if (startx < 0) {
            startx = 0;
        }
        if (starty < 0) {
            starty = 0;
        }
        if (endx > width) {
            endx = width;
        }
        if (endy > height) {
            endy = height;
        }

        for (int py = starty; py < endy; py++) {
            for (int px = startx; px < endx; px++) {
                float dx = px - centerX;
                float dy = py - centerY;
                float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
                if (distance < radius) {
                    // Worked example with the defaults above: at distance 1.25, sin(1.25 / 5 * 2
                    // pi) is 1 and ta is 5 * 23.75 / 25 = 4.75, so the shift is 4.75. At distance
                    // 0 the sine is 0 and the pixel stays put.
                    float ta = famplitude * ((radius - distance) / radius);
                    float amount = ta * (float) Math.sin((distance / fwavelength) * (float) (Math.PI * 2));

                    // centerX + dx is px itself. Both axes get the same offset, so the source
                    // moves along the diagonal.
                    float tx = (centerX + dx) + amount;
                    float ty = (centerY + dy) + amount;

                    // Adding 0.5 before truncation rounds to the nearest pixel, and the clamp
                    // keeps the source inside the image.
                    int nx = (int) clamp((int) (tx + 0.5f), 0, width - 1);
                    int ny = (int) clamp((int) (ty + 0.5f), 0, height - 1);
                    // The source comes from the untouched copy, so a pixel already rewritten
                    // earlier in the scan is still read at its original value.
                    savePixels[py * width + px] = pixels[ny * width + nx];
                }
            }
        }

        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }

    /**
     * Clamp a value to the range a..b
     */
    public static float clamp(float c, float a, float b) {
        return c < a ? a : (c > b ? b : c);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Ripple(cx, cy, diameter, wavelength, amplitude);
    }

}
