/*
 * Adjusts hue and saturation as the HSB filter does, but applies lightness as a flat offset added
 * to each red, green and blue channel after converting back. The brightness component itself
 * passes through unchanged. filter reads pixels into a pooled array, shifts and wraps hue, clamps
 * saturation, rebuilds RGB with PixelUtils.HSBtoRGB, adds the lightness offset and repacks with
 * the original alpha. toString and fromString round-trip the settings under hue, saturation and
 * lightness.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSLAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class HSLAdjust extends ImageFilter{
    
    public static float DEFAULT_HUE = .5f;
    public static float DEFAULT_SAT = 0.0f;
    public static float DEFAULT_LIG = 0.0f;
    
    float hue;
    float sat;
    float lig;
    
    public String getName(){
        return "fxHSL";
    }
    
    transient HSLAdjustEditor editor;
    public ImageFilterEditor getEditor(){
        if (editor==null){
            editor = new HSLAdjustEditor(this);
        }
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor){
       if (editor instanceof HSLAdjustEditor){
            this.editor = (HSLAdjustEditor)editor;
            editor.setImageFilter(this);
        }else{
            editor = new HSLAdjustEditor(this);
        }
    }
    
    public HSLAdjust(){
        this(DEFAULT_HUE, DEFAULT_SAT, DEFAULT_LIG);
    }
    
    public HSLAdjust(float hue, float sat, float lig){
        this.hue = hue;
        this.sat = sat;
        this.lig = lig;
    }
    
    public float getLig(){
        return lig;
    }
    
    public void setLig(float lig){
        this.lig = lig;
    }
    
    public float getHue(){
        return hue;
    }
    
    public void setHue(float hue){
        this.hue = hue;
    }
    
    public float getSat(){
        return sat;
    }
    
    public void setSat(float sat){
        this.sat = sat;
    }
    
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification){
        synchronized(syncLock){
            filter(preview);
        }
        return true;
    }
    
    public void filter(BufferedImage bi){
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int arraySize = width*height;
        int [] pixels = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, pixels);
        for (int i=0; i<pixels.length; i++){
            int pixel = pixels[i];
            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >>  8) & 0xff;
            int b = (pixel >>  0) & 0xff;
            
            float[] hsl = PixelUtils.RGBtoHSB(r,g,b);
            // Hue moves 127.5 per unit on the 0–255 circle, so the default 0.5 shifts it by 63.75,
            // wrapped once below.
            float nhue = hsl[0] + 127.5f * hue;
            float nsat = hsl[1] + 255f * sat;
            if (nhue>255) nhue -= 255;
            if (nhue<0) nhue += 255;
            nhue = PixelUtils.clamp(nhue, 0f, 255f);
            nsat = PixelUtils.clamp(nsat, 0f, 255f);
            
            // hsl[2] is passed back as it came in; lightness is applied to the RGB result instead.
            int [] newColor = PixelUtils.HSBtoRGB(nhue, nsat, hsl[2]);
            // lig 0.2 adds 51 to every channel, so a mid gray of 100 becomes 151 while white stays
            // clamped at 255. Negative values darken.
            int nr = (int)(newColor[0] + 255 * lig );
            int ng = (int)(newColor[1] + 255 * lig );
            int nb = (int)(newColor[2] + 255 * lig);
            
            nr = PixelUtils.clamp(nr, 0,255);
            ng = PixelUtils.clamp(ng, 0,255);
            nb = PixelUtils.clamp(nb, 0,255);
            
            pixels[i] = alpha << 24 | nr<<16 | ng << 8 | nb << 0;
            
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        Closet.putIntArray(pixels);
    }
    
    public Object clone() throws CloneNotSupportedException{
        return new HSLAdjust(hue, sat, lig);
    }
    
    public String toString(){
        return new StringBuffer("name=").append(getName()).append(" hue=").append(hue).append(" saturation=").append(sat).append(" lightness=").append(lig).toString();
    }
    
    public void fromString(String string){
        try{
            Hashtable hash = MiscIO.readTable(string);
            hue = Float.parseFloat((String)hash.get("hue"));
            sat = Float.parseFloat((String)hash.get("saturation"));
            String s = (String)hash.get("lightness");
            // Falling back to the brightness key lets strings in HSBAdjust's toString form load
            // here too.
            if (s==null){
                // fall back to the brightness key
                s = (String)hash.get("brightness");
            }
            // If a value fails to parse, the fields parsed before it keep their new values and the
            // rest keep their old ones.
            lig = Float.parseFloat(s);
        }catch(NumberFormatException nfe){}
    }
    
    
}
