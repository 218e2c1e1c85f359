/*
 * Scatters an image by replacing each pixel with one taken from a random nearby position, and the
 * neighborhood grows with amount. filter reads the raster into one pooled array and keeps an
 * untouched copy in a second. It samples from the copy while writing into the first, writes the
 * result back, and returns both arrays to Closet. The editor is created lazily and bound back to
 * this filter. toString and fromString carry amount as a name/value text form.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ScatterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

public class Scatter extends ImageFilter {

    public static float DEFAULT_AMOUNT=0.5f;
    float amount;
    transient ScatterEditor editor;
    
    public String getName() {
        return "fxScatter";
    }
    
    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new ScatterEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof ScatterEditor) { this.editor = (ScatterEditor)editor;
            editor.setImageFilter(this);
        } else editor = new ScatterEditor(this);
    }

    public Scatter() {
        this(DEFAULT_AMOUNT);
    }
    
    public Scatter(float amount) {
        this.amount = amount;
    }

    public float getAmount() { return amount;}
    
    public void setAmount(float amount) { this.amount = amount;}


	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		// Filters the full image bi rather than preview while holding syncLock, then returns
		// false.
		synchronized(syncLock) { filter(bi); }
		return false;
	}
	
    /**
     * Presumes 4 byte color components (ARGB) and 1 pixel per array element.
     * 
     * @param bi The BufferedImage to filter.
     */
    public void filter(BufferedImage bi) {    
        // Side of the random window in pixels: amount 0.5 gives (int)9.0+2 = 11, so each offset
        // lies in [-5.5, 5.5) before truncation toward zero. Amount 0 still gives a window of 2.
        int off = (int)(amount*18)+2;
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int size = width * height;
        
        // array of pixels for image
        int[] savePixels = Closet.getIntArray(size);
        raster.getDataElements(0,0,width,height,savePixels);
    
        // copy array of pixels for image
        int[] pixels = Closet.getIntArray(savePixels.length);
        System.arraycopy(savePixels,0,pixels,0,savePixels.length);
        
        // Sampling from pixels, the unchanged copy, keeps a pixel moved earlier in the pass from
        // being moved again.
        for (int y = 0;  y < height;  y++)
        for (int x = 0;  x < width;  x++) {                        
            int rx = (int)(x + ((off * Math.random()) - (off / 2.0f)));
            int ry = (int)(y + ((off * Math.random()) - (off / 2.0f)));
            
            // A sample that falls off an edge falls back to the pixel's own coordinate on that
            // axis only, so border pixels can still move along the edge but never past it.
            if (rx < 0) rx = x;
            if (ry < 0) ry = y;
            if (rx >= width) rx = x;
            if (ry >= height) ry = y;                                
            savePixels[y*width+x] = pixels[ry*width+rx];            
        }    
        
        // place the changed pixels back into image.
        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
        Closet.putIntArray(savePixels);  
        Closet.putIntArray(pixels);  
    }
        
    public Object clone() throws CloneNotSupportedException {
        return new Scatter(amount);
    }
    
    public String toString() {
        return new StringBuffer("name=").append(getName())
            .append(" amount=").append(amount)
            .toString();
    }
    
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            // A malformed amount value is ignored, leaving the current amount.
            amount = Float.parseFloat((String)hash.get("amount"));
        } catch(java.lang.NumberFormatException nfe) {
        }
    }
}
