/*
 * Gives an image an oil-paint look. Each output pixel takes the average colour of the most common
 * brightness level found in a square window around it. amount sets the window radius and variation
 * sets the number of brightness levels, and both are recomputed on every filter call. Pixels are
 * read from a copy of the raster, so pixels already painted do not feed later windows, and all
 * results go back in one setDataElements call. toString and fromString round-trip the settings
 * under the keys amount and variation.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OilPaintEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class OilPaint extends ImageFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    public static float DEFAULT_VARIATION = 0.5f;
    float amount;
    float variation;
    transient OilPaintEditor editor;
    public String getName(){
        return "fxOilPaint"; // I18n
    }
    /**
     * The editor is created on first request and then cached; it is transient, so it is never
     * serialized.
     */
    public ImageFilterEditor getEditor(){
        if(editor == null)
            editor=new OilPaintEditor(this);
        return editor;
    }
    
    /**
     * Keeps a supplied OilPaintEditor and points it at this filter; an editor of any other type is
     * replaced by a new one.
     */
    public void setEditor(final ImageFilterEditor editor){
        if(editor instanceof OilPaintEditor){
            this.editor=(OilPaintEditor)editor;
            editor.setImageFilter(this);
        }
        else{
            this.editor=new OilPaintEditor(this);
        }
    }
    
    public OilPaint() {
        this(DEFAULT_AMOUNT,DEFAULT_VARIATION);
    }

    public OilPaint(final float amount,final float variation) {
        this.amount=amount;
        this.variation=variation;
    }
    
    public float getAmount(){
        return amount;
    }
    
    public void setAmount(float amount){
        this.amount=amount;
    }
    
    public float getVariation(){
        return variation;
    }
    
    public void setVariation(float variation){
        this.variation=variation;
    }
    
    public boolean previewFilter(BufferedImage bi,BufferedImage preview,Rectangle2D rect,double maginification){
        synchronized(syncLock){
            filter(preview);
        }
        return true;
    }
    
    public void filter(final BufferedImage bi) {
        // Window radius: amount 0.5 gives (int)4.5 + 1 = 5, an 11 by 11 window; amount 0 still
        // gives a radius of 1.
        final int brushsize=(int)(9*amount)+1;
        // Highest bin index: variation 0.5 gives 100, so the bins are 0..100.
        final int intensity=(int)(100*variation)+50;
        final int width = bi.getWidth();
        final int height = bi.getHeight();
        final WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;
        final int[] savePixels=Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, savePixels);
        final int[] pixels=Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels,0,pixels,0,savePixels.length);
        final int MAXINTENSITY=intensity;
        // Maps luminance 0..255 onto bins 0..MAXINTENSITY; with 100 levels, a grey of 200 lands in
        // bin (int)(200 * 100 / 255) = 78.
        final double scale=((double)MAXINTENSITY)/255.;
        final int[] intensitycount=new int[MAXINTENSITY+1];
        final int[] redHistogram=new int[MAXINTENSITY+1];
        final int[] greenHistogram=new int[MAXINTENSITY+1];
        final int[] blueHistogram=new int[MAXINTENSITY+1];
        for(int py=0;py<height;py++){
            for(int px=0;px<width;px++){
                // Every bin up to and including MAXINTENSITY is cleared here and searched
                // below.
                for(int i=0;i<=MAXINTENSITY;i++){
                    redHistogram[i]=0;
                    greenHistogram[i]=0;
                    blueHistogram[i]=0;
                    intensitycount[i]=0;
                }
                for(int ty=-brushsize;ty<=brushsize;ty++){
                    for(int tx=-brushsize;tx<=brushsize;tx++){
                        int ux=px+tx;
                        int uy=py+ty;
                        // Window cells outside the image are skipped, so pixels near the edges use
                        // a smaller sample.
                        if((ux>=0&&ux<width)&&(uy>=0&&uy<height)){
                            final int pixel = pixels[uy * width + ux];
                            final int r = (pixel >> 16) & 0xff;
                            final int g = (pixel >> 8) & 0xff;
                            final int b = (pixel >> 0) & 0xff;
                            // The luminance weights 0.3, 0.59 and 0.11 add up to 1.
                            final int intens=(int)((0.3*r+0.59*g+0.11*b)*scale);
                            ++intensitycount[intens];
                            redHistogram[intens]+=r;
                            greenHistogram[intens]+=g;
                            blueHistogram[intens]+=b;
                        }
                    }
                }
                int b,g,r;
                b=g=r=0;
                int mostFrequentBin=0;
                int maxinstance=0;
                // The strict greater-than keeps the lowest bin when two bins tie.
                for(int i=0;i<=MAXINTENSITY;i++){
                    if(intensitycount[i]>maxinstance){
                        mostFrequentBin=i;
                        maxinstance=intensitycount[i];
                    }
                }
                // If no bin was counted, the pixel keeps the value copied into savePixels.
                if(maxinstance==0)
                    continue;
            
                // Channel sums divided by the count give that bin's mean colour; for example, red
                // values 90, 100 and 110 give 100.
                r=redHistogram[mostFrequentBin]/maxinstance;
                g=greenHistogram[mostFrequentBin]/maxinstance;
                b=blueHistogram[mostFrequentBin]/maxinstance;

                // Re-build the color int.
                int alpha = (pixels[py*width+px]>>24)&0xff;
                final int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
                savePixels[py*width+px]=rgb;

            }
                
        }
        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
        
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }

    /**
     * Same unscaled luminance as in filter, which does not call this method.
     */
    public int getIntensity(int r,int g, int b){
        return (int)(0.3*r+0.59*g+0.11*b);
    }    
    public Object clone() throws CloneNotSupportedException {
        return new OilPaint(amount,variation);
    }
    
    public String toString(){
        return new StringBuffer("name=").append(getName())
        .append(" amount=").append(amount)
        .append(" variation=").append(variation).toString();
    }
    /**
     * Parses the text through MiscIO.readTable. A non-numeric value stops parsing, so if variation
     * is bad, the amount that was already parsed stays set.
     */
    public void fromString(String string) {
        try {
            final Hashtable hash=MiscIO.readTable(string);
            amount=Float.parseFloat((String)hash.get("amount"));
            variation=Float.parseFloat((String)hash.get("variation"));
        } catch (NumberFormatException e) {
        }
     
    }    
}
