/*
 * Solarizes an image through a LookupOp: each color component at or above a threshold derived from
 * amount becomes 255 minus its value, and smaller ones pass through. filter builds the table, runs
 * it into a pooled ARGB scratch image, draws that over the original and returns the scratch image.
 * previewFilter applies it to the preview image only. The editor is created lazily, and toString
 * and fromString carry amount as text.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SolarizeEditor;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.Hashtable;

/**
 * A Solarize filter. The amount defines the level of intensity above which
 * color components are inverted.
 */
public class Solarize extends ImageFilter { 
    /**
     * Default amount; higher amounts lower the inversion threshold.
     */
    public static float DEFAULT_AMOUNT=0.5f;
    float amount;
    transient SolarizeEditor editor;
    
    public String getName() {
        return "fxSolarize";
    }
    
    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new SolarizeEditor(this);
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof SolarizeEditor) { this.editor = (SolarizeEditor)editor;
            editor.setImageFilter(this);
        } else editor = new SolarizeEditor(this);
    }
    
    public Solarize() {
        this(DEFAULT_AMOUNT);
    }
    
    public Solarize(float amount) {
        this.amount = amount;
    }
    
    public float getAmount() { return amount;}
    
    public void setAmount(float amount) { this.amount = amount;}
    
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        synchronized(syncLock) {
            // Only preview is filtered here, under syncLock, and true is returned.
            filter(preview);
        }
        return true;
    }
    
    public void filter(BufferedImage bi) {
        // Amount 0.5 gives (int)(255-127+1) = 129, so 200 becomes 55 while 128 stays. Amount 0
        // gives 256, inverting nothing, and amount 1 gives 2, inverting everything from 2 up.
        int threshold = (int)((255.0f-amount*254.0f)+1.0f);
        short[] spectrum = new short[256];
        short[] nochange = new short[256];
    
        for(int i=0; i<256; i++)  {
            spectrum[i] = (short)((i>=threshold) ? 255-i : i);
            nochange[i] = (short)i;
        }
    
        short[][] levelFilter;
        
        // One table per band: when the image has alpha, the fourth band gets the identity table so
        // transparency passes through the lookup unchanged.
        if(bi.getColorModel().hasAlpha()) {
            levelFilter = new short[][]{spectrum,spectrum,spectrum,nochange};
        } else {
            levelFilter = new short[][]{spectrum,spectrum,spectrum};
        }
        
        // Offset 0 means each band value indexes its table directly.
        LookupTable table = new ShortLookupTable(0,levelFilter);
        LookupOp op = new LookupOp(table,null);
    
        BufferedImage destination = ImageUtilities.checkoutImage(bi.getWidth(),bi.getHeight(),
                                    BufferedImage.TYPE_INT_ARGB);
    
        op.filter(bi,destination);
    
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(destination, 0,0,null);
        g2.dispose();
    
        ImageUtilities.checkinImage(destination);
    }
    
    public Object clone() throws CloneNotSupportedException {
        return new Solarize(amount);
    }
    
    public String toString() {
        return new StringBuffer("name=").append(getName())
        .append(" amount=").append(amount)
            .toString();
    }
    
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            String value = (String)hash.get("amount");
            // A missing amount key leaves amount unchanged, and a malformed number is ignored.
            if(value != null) amount = Float.parseFloat(value);
        } catch(java.lang.NumberFormatException nfe) {
        }
    }
}
