package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * A Sepia filter.
 */
public class Sepia extends ImageFilter {

    public String getName() { return "fxSepia";}
    transient BrightnessContrast lag;

    /**
     * Presumes 4 byte color components (ARGB) and 1 pixel per array element.
     * 
     * @param bi The BufferedImage to filter.
     */
    public void filter(BufferedImage bi) {

        // Per-channel multipliers applied after the saturation and brightness shift, giving the
        // sepia tint.
        float sr = 0.7294118f;  //  R ratio
        float sg = 0.63529414f; //  G ratio
        float sb = 0.48627450f; //  B ratio
        float sbright  = 51.0f;      //       go brighter or darker
        // Large negative offset drives saturation to the 0 clamp, so the colours turn gray before
        // tinting.
        float ssat     = -229.5f;      //       lighter is gray
        float contrast  = -1.0f;

        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int size = width * height;
    
        // setup contrast table
        int ctable[] = new int[256];

        // With contrast -1, values below 128 move toward 128 and values above move back toward it:
        // 0 becomes 128, 255 becomes 128.
        for (int i = 0;  i < 128;  i++) {
            ctable[i] = (int)(i + ((Math.abs(128 - i) * (255.0f * contrast)) / 255.0f));            
        } for (int i = 128;  i <= 255;  i++) {
            ctable[i] = (int)(i - ((Math.abs(128 - i) * (255.0f * contrast)) / 255.0f));            
        }

        // array of pixels for image
        int[] savePixels = Closet.getIntArray(size);
        raster.getDataElements(0,0,width,height,savePixels);

        for (int i = 0;  i < savePixels.length;  i++) {
            // get color components
            int pixel = savePixels[i];          
            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;
            
            float[] hsl = PixelUtils.RGBtoHSB(r,g,b);
            float hue = hsl[0];
            float sat = PixelUtils.clamp(hsl[1]+ssat,0f,255f);
            // Brightness is not clamped here; HSBtoRGB gets the raw sum.
            float bri = hsl[2]+sbright;
            
            int newColor[] = PixelUtils.HSBtoRGB(hue,sat,bri);

            // compute sepia color component
            r = (int)(newColor[0] * sr);
            g = (int)(newColor[1] * sg);
            b = (int)(newColor[2] * sb);

            // apply contrast table
            r = PixelUtils.clamp(ctable[r],0,255);
            g = PixelUtils.clamp(ctable[g],0,255);
            b = PixelUtils.clamp(ctable[b],0,255);

            // store new pixel color
            int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);          
            savePixels[i] = rgb;            
        }         
        
        // place the changed pixels back into image.
        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
        Closet.putIntArray(savePixels);  
    }
    
    public Object clone() throws CloneNotSupportedException {
        return new Sepia();
    }
}
