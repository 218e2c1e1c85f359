/*
 * Replaces each pixel with a gray level from a weighted sum of its red, green and blue, keeping
 * alpha. The work is done on a pooled int array read from the raster and written back.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class GrayScale extends ImageFilter{
    
    public String getName(){
        return "fxGrayscale";
    }
    
    public void filter(BufferedImage bi){
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int arraySize = width*height;
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, savePixels);
        for (int i=0; i<savePixels.length; i++){
            int pixel = savePixels[i];
            int alpha = (pixel>>24) & 0xFF;
            int r = (pixel>>16) & 0xFF;
            int g = (pixel>>8) & 0xFF;
            int b = (pixel>>0) & 0xFF;
            // The weights sum to 1, so gray stays within 0..255; pure red 255 gives 76 after
            // truncation.
            int gray = (int)(  0.30 * r + 0.59 * g + 0.11 * b );
            int rgb = alpha<<24 | gray<<16 | gray<<8 | gray<<0;
            savePixels[i] = rgb;
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
    }
    
    public Object clone() throws CloneNotSupportedException{
        return new GrayScale();
    }
    
}
