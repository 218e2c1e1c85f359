package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.DuoToneEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A DuoTone filter. Redraws the image in two colors: the dark parts in the
 * foreground color, the light parts in the background color, and the tones
 * between in the blends of the two.
 */
public class DuoTone extends ImageFilter {
    public static Color DEFAULT_FGCOLOR = new Color(60, 30, 0);
    public static Color DEFAULT_BGCOLOR = new Color(255, 240, 200);
    Color fgcolor, bgcolor;
    transient DuoToneEditor editor;

    public String getName() {
        return "fxDuotone";
    }

    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new DuoToneEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof DuoToneEditor) { this.editor = (DuoToneEditor)editor;
            editor.setImageFilter(this);
        } else editor = new DuoToneEditor(this);
    }

    public DuoTone() {
        this(DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
    }

    public DuoTone(Color fgcolor, Color bgcolor) {
        this.fgcolor = fgcolor;
        this.bgcolor = bgcolor;
    }

    public Color getFgcolor() { return fgcolor;}

    public void setFgcolor(Color c) { fgcolor = c;}

    public Color getBgcolor() { return bgcolor;}

    public void setBgcolor(Color c) { bgcolor = c;}

    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] pixels = bi.getRGB(0, 0, w, h, null, 0, w);
        // one color for each gray level, from the foreground color at black to the background at white
        int[] tones = new int[256];
        // One lookup entry for each gray level, built once per call.
        for (int i = 0; i < 256; i++) {
            float f = i / 255f;
            // i = 0 gives the foreground and 255 the background; the default red at i = 128 is 60
            // + 0.502 * 195 = 157.
            tones[i] = ((int) (fgcolor.getRed() + f * (bgcolor.getRed() - fgcolor.getRed())) << 16)
                    | ((int) (fgcolor.getGreen() + f * (bgcolor.getGreen() - fgcolor.getGreen())) << 8)
                    | (int) (fgcolor.getBlue() + f * (bgcolor.getBlue() - fgcolor.getBlue()));
        }
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights add up to 1, so gray reaches at most about 255; the min catches rounding
            // just past it.
            int gray = (int) (0.30 * ((p >> 16) & 0xff) + 0.59 * ((p >> 8) & 0xff) + 0.11 * (p & 0xff));
            // The source alpha is kept; the two colors' own alpha is not used.
            pixels[i] = (p & 0xff000000) | tones[Math.min(255, gray)];
        }
        bi.setRGB(0, 0, w, h, pixels, 0, w);
    }

    public Object clone() throws CloneNotSupportedException {
        return new DuoTone(fgcolor, bgcolor);
    }

    public String toString() {
        // getRGB includes alpha, but new Color(int) in fromString ignores it, so the colors read
        // back opaque.
        return new StringBuffer("name=").append(getName())
        .append(" fgcolor=").append(fgcolor.getRGB())
        .append(" bgcolor=").append(bgcolor.getRGB())
            .toString();
    }

    /**
     * A value that fails to parse leaves the colors unchanged.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // Integer.parseInt throws NumberFormatException on a missing key as well.
            fgcolor = new Color(Integer.parseInt((String)hash.get("fgcolor")));
            bgcolor = new Color(Integer.parseInt((String)hash.get("bgcolor")));
        } catch(java.lang.NumberFormatException nfe) {
        }
    }
}
