/*
 * Scales the alpha of every pixel by amount, working in place on the int array behind the image's
 * raster and leaving the colour channels unchanged. The amount is edited through an OpacityEditor
 * created on first request, and it is persisted by toString and fromString under the key opacity.
 */
package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OpacityEditor;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Hashtable;

/**
 * Changes the alpha of an image.
 * 
 */
public class Opacity extends ImageFilter {

    public static float DEFAULT_AMOUNT = 1.0f;
    float amount;
    transient OpacityEditor editor;

    @Override
    public String getName() {
        return "fxOpacity"; // I18n
    }
    
    public ImageFilterEditor getEditor(){
        if(editor == null)
            editor=new OpacityEditor(this);
        return editor;
    }
    
    
    /**
     * Keeps a supplied OpacityEditor and points it at this filter; an editor of any other type is
     * replaced by a new one.
     */
    public void setEditor(final ImageFilterEditor editor){
        if(editor instanceof OpacityEditor){
            this.editor=(OpacityEditor)editor;
            editor.setImageFilter(this);
        }
        else {
            this.editor = new OpacityEditor(this);
        }
    }
    
    public Opacity() {
        this(DEFAULT_AMOUNT);
    }

    public Opacity(final float amount) {
        this.amount=amount;
    }
    
    public void setAmount(float amount){
        this.amount=amount;
    }
    
    public float getAmount(){
        return amount;
    }

    @Override
    public void filter(final BufferedImage bi) {
        // The cast requires an int-backed raster; writes to this array change the image directly.
        final int[] savePixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < savePixels.length; i++) {
            final int pixel = savePixels[i];
            int alpha = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;

            // Change alpha only.
            alpha = (int)(alpha*amount);

            final int rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
            savePixels[i] = rgb;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new Opacity(amount);
    }

    public String toString(){
        return new StringBuffer("name=").append(getName())
        .append(" opacity=").append(amount).toString();
    }
    
    /**
     * Reads the opacity key written by toString; a non-numeric value leaves amount unchanged.
     */
    public void fromString(String string){
       try {
           final Hashtable hash=MiscIO.readTable(string);
           amount=Float.parseFloat((String)hash.get("opacity"));
       } catch (NumberFormatException e) {
       }
    }
}
