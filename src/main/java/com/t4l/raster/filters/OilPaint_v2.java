/*
 * Oil-paint effect like OilPaint, with the window analysis moved into mostFrequentColor, which is
 * called once per pixel. Luminance is not scaled to the bin range; any value above the bin count
 * is clamped into the top bin, so with 100 levels every pixel brighter than 100 shares one bin.
 * Reads come from a copy of the raster and all results are written back at once. There is no
 * editor.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class OilPaint_v2 extends ImageFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    public static float DEFAULT_VARIATION = 0.5f;
    float amount;
    float variation;
    public String getName(){
        return "fxOilPaint"; // I18n
    }
    
    public OilPaint_v2() {
        this(DEFAULT_AMOUNT,DEFAULT_VARIATION);
    }

    public OilPaint_v2(final float amount,final float variation) {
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
        // Same radius and bin count as OilPaint: amount 0.5 gives radius 5, and variation 0.5
        // gives bins 0..100.
        final int brushsize=(int)(9*amount)+1;
        final int intensity=(int)(100*variation)+50;
        final int width = bi.getWidth();
        final int height = bi.getHeight();
        final WritableRaster raster = bi.getRaster();
        final int arraySize = width * height;
        final int[] savePixels=Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, savePixels);
        final int[] pixels=Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels,0,pixels,0,savePixels.length);

        // Each pixel reads up to (2 * radius + 1)^2 neighbours; radius 5 means 121 reads per
        // pixel, and the histograms are allocated anew each time.
        for(int py=0;py<height;py++){
            for(int px=0;px<width;px++){
                int color=mostFrequentColor(pixels,width,height,px,py,brushsize,intensity);
                savePixels[py*width+px]=color;
            }
        }
        
        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
        
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }

    private final int getIntensity(int r,int g, int b){
        return (int)(0.3*r+0.59*g+0.11*b);
    }    
    public Object clone() throws CloneNotSupportedException {
        final OilPaint_v2 painter = new OilPaint_v2(amount,variation);
        return painter;
    }
    
    public String toString(){
        return new StringBuffer("name=").append(getName())
        .append(" amount=").append(amount)
        .append(" variation=").append(variation).toString();
    }
    public void fromString(String string) {
        try {
            final Hashtable hash=MiscIO.readTable(string);
            amount=Float.parseFloat((String)hash.get("amount"));
            variation=Float.parseFloat((String)hash.get("variation"));
        } catch (NumberFormatException e) {
        }
     
    }    
    /**
     * Builds per-bin counts and channel sums over the window around (x, y), then returns the mean
     * colour of the fullest bin, with the centre pixel's alpha.
     */
    private final int mostFrequentColor(int[] array,int width,int height,int x,int y,int radius,int intensity){
        final int[] intensityCount = new int[intensity+1];
        final int[] averageColorR = new int[intensity+1];
        final int[] averageColorG = new int[intensity+1];
        final int[] averageColorB = new int[intensity+1];
        for(int i=0;i<=intensity;i++)
            intensityCount[i]=0;

        for(int w=x-radius;w<=x+radius;w++){
            for(int h=y-radius;h<=y+radius;h++){
                // Neighbours outside the image are skipped.
                if(w>=0 && w<width &&
                        h>=0 && h<height){
                    int i=h*width+w;
                    final int pixel=array[i];
                    final int r=(pixel>>16 & 0xff);  
                    final int g=(pixel>>8 & 0xff);
                    final int b=(pixel>>0 & 0xff);
                    int I = getIntensity(r,g,b);
                    // Clamps luminance into the last bin; luminance 200 with 100 levels is counted
                    // in bin 100.
                    if (I>intensity)
                        I = intensity;
                    intensityCount[I]++;
                    // The first sample in a bin sets the sums and later samples add to them, which
                    // gives the same totals as summing from zero.
                    if (intensityCount[I] == 1){
                        averageColorR[I] = r;
                        averageColorG[I] = g;
                        averageColorB[I] = b;
                    }
                    else {
                        averageColorR[I] += r;
                        averageColorG[I] += g;
                        averageColorB[I] += b;
                    }
                }
            }       
        }
        int I=0;
        int maxInstance = 0;
        // The strict greater-than keeps the lowest bin when two bins tie.
        for(int i=0;i<=intensity;i++){
            if(intensityCount[i] > maxInstance){
                I = i;
                maxInstance = intensityCount[i];
            }
        }
        // Average color for the maximum occuring image intensity.
        final int A = (array[y*width+x]>>24 & 0xff);
        // maxInstance is at least 1, because the centre pixel is always inside the image and is
        // counted.
        final int R = averageColorR[I]/maxInstance;
        final int G = averageColorG[I]/maxInstance;
        final int B = averageColorB[I]/maxInstance;

        return (A << 24) | (R << 16) | (G << 8) | (B << 0);
    }
}
