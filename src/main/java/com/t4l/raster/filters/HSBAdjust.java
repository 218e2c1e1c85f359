/*
 * Shifts the hue, saturation and brightness of every pixel by fixed offsets while keeping alpha.
 * filter converts each pixel with PixelUtils.RGBtoHSB and adds the scaled offsets on a 0–255
 * component scale. It then wraps or clamps the values, converts back with HSBtoRGB and repacks the
 * pixel. toString and fromString write and read the three settings under the keys hue, saturation
 * and brightness, so a filter can be restored from its own string.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.HSBAdjustEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class HSBAdjust extends ImageFilter{
    
    /**
     * With the 127.5 hue scale in filter, the default 0.5 still turns hue by 63.75, while the zero
     * saturation and brightness defaults leave those alone.
     */
    public static float DEFAULT_HUE = .5f;
    public static float DEFAULT_SAT = 0.0f;
    public static float DEFAULT_BRI = 0.0f;
    
    float hue;
    float sat;
    float bri;
    
    public String getName(){
        return "fxHSB";
    }
    
    transient HSBAdjustEditor editor;
    public ImageFilterEditor getEditor(){
        if (editor==null){
            editor = new HSBAdjustEditor(this);
        }
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor){
       if (editor instanceof HSBAdjustEditor){
            this.editor = (HSBAdjustEditor)editor;
            editor.setImageFilter(this);
        }else{
            editor = new HSBAdjustEditor(this);
        }
    }
    
    public HSBAdjust(){
        this(DEFAULT_HUE, DEFAULT_SAT, DEFAULT_BRI);
    }
    
    public HSBAdjust(float hue, float sat, float bri){
        this.hue = hue;
        this.sat = sat;
        this.bri = bri;
    }
    
    public float getBri(){
        return bri;
    }
    
    public void setBri(float bri){
        this.bri = bri;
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
            // Hue is scaled by 127.5, so 1 moves half the 0–255 hue circle. Saturation and
            // brightness scale by 255, so 1 can push them to the top of the range.
            float nhue = hsl[0] + 127.5f * hue;
            float nsat = hsl[1] + 255f * sat;
            float nbri = hsl[2] + 255f * bri;
            // A single wrap brings most results back into range: 200 plus 63.75 gives 263.75,
            // which becomes 8.75. The clamps that follow catch offsets of more than a full turn.
            if (nhue>255) nhue -= 255;
            if (nhue<0) nhue += 255;
            if (nhue>255) nhue = 255;
            if (nhue<0) nhue = 0;
            if (nsat>255) nsat=255;
            if (nsat<0) nsat=0;
            if (nbri>255) nbri=255;
            if (nbri<0) nbri=0;
            int [] newColor = PixelUtils.HSBtoRGB(nhue, nsat, nbri);
            int nr = newColor[0];
            int ng = newColor[1];
            int nb = newColor[2];
            
            // Keeps each channel within 0..255 before packing, so a value cannot spill into a
            // neighbouring byte.
            nr = PixelUtils.clamp(nr, 0,255);
            ng = PixelUtils.clamp(ng, 0,255);
            nb = PixelUtils.clamp(nb, 0,255);
            
            pixels[i] = alpha << 24 | nr<<16 | ng << 8 | nb << 0;
            
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
        Closet.putIntArray(pixels);
    }
    
    public Object clone() throws CloneNotSupportedException{
        return new HSBAdjust(hue, sat, bri);
    }
    
    public String toString(){
        return new StringBuffer("name=").append(getName()).append(" hue=").append(hue).append(" saturation=").append(sat).append(" brightness=").append(bri).toString();
    }
    
    public void fromString(String string){
        try{
            // If a value fails to parse, the fields parsed before it keep their new values and the
            // later ones keep their old ones.
            Hashtable hash = MiscIO.readTable(string);
            hue = Float.parseFloat((String)hash.get("hue"));
            sat = Float.parseFloat((String)hash.get("saturation"));
            bri = Float.parseFloat((String)hash.get("brightness"));
        }catch(NumberFormatException nfe){}
    }
    
    
}
