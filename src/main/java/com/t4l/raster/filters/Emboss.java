/*
 * Embosses an image in place by convolving it with a 3x3 diagonal kernel scaled by the amount,
 * optionally reducing it to gray first. filter converts the image with a lazily made GrayScale
 * unless preserveColor is set. It then runs the ConvolveOp from getOp into a pooled scratch image
 * from ImageUtilities, draws that result back over the source and hands the scratch image back.
 * previewFilter runs the same path on the preview image while holding syncLock.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.EmbossEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

public class Emboss extends ImageFilter{
    
    public static float DEFAULT_AMOUNT = 0.5f;
    public static boolean DEFAULT_PRESERVECOLOR = false;
    
    /**
     * Multiplies every kernel weight. At 0.5 the corners become -5 and 5 and the center 0.5, so a
     * flat region keeps half its value, because the weights sum to 1 times amount.
     */
    float amount;
    boolean preserveColor;
    transient GrayScale gs;
    transient EmbossEditor editor;
    
    public String getName(){
        return "fxEmboss";
    }
    
    public Emboss(){
        this(DEFAULT_AMOUNT, DEFAULT_PRESERVECOLOR);
    }
    
    public Emboss(float amount, boolean preserveColor){
        this.amount = amount;
        this.preserveColor = preserveColor;
    }
    
    public void setAmount(float amount){
        this.amount = amount;
    }
    
    public float getAmount(){
        return amount;
    }
    
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification){
        synchronized(syncLock){
            // Only the preview image is filtered; the source image, rectangle and magnification
            // are not used.
            filter(preview);
        }
        return true;
    }
    
    public void filter(BufferedImage bi){
        if (!preserveColor){
            if (gs==null){
                gs = new GrayScale();
            }
            gs.filter(bi);
        }
        // The checkin call sits after the try block, so the scratch image goes back to the pool
        // even when the convolution throws.
        BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        try{
            ConvolveOp op = getOp();
            // EDGE_NO_OP copies the one-pixel border unchanged, since the 3x3 kernel cannot be
            // centered there.
            destImage = op.filter(bi, destImage);
            // Drawing the result back onto bi is what makes filter work in place.
            Graphics2D g = bi.createGraphics();
            g.drawImage(destImage, 0,0, null);
            g.dispose();
        }catch(Exception e){}
        ImageUtilities.checkinImage(destImage);
    }
    
    private float[] weightMatrix(float[] f){
        float[] r = new float [f.length];
        for (int i=0; i<f.length; i++){
            r[i] = f[i] * amount;
        }
        return r;
    }
    
    public ConvolveOp getOp() {
        float[] f = { -10.0f, 0.0f, 0.0f,
                0.0f,  1.0f, 0.0f,
                0.0f,  0.0f, 10.0f };

        // The kernel is rebuilt on each call, so a changed amount takes effect at the next filter.
        Kernel kernel = new Kernel(3, 3, weightMatrix(f));
        return getConvolveOp(kernel);
    }
    
    public ConvolveOp getConvolveOp(Kernel kernel){
        RenderingHints hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, hints);
    }
    
    public ImageFilterEditor getEditor(){
        if (editor==null){
            editor = new EmbossEditor(this);
        }
        return editor;
    }
    public void setEditor(ImageFilterEditor editor){
        if (editor instanceof EmbossEditor){
            this.editor = (EmbossEditor)editor;
            editor.setImageFilter(this);
        }else{
            editor = new EmbossEditor(this);
        }
    }
    
    public Object clone() throws CloneNotSupportedException{
        // Only amount and preserveColor carry over; the editor and the grayscale helper are made
        // again when first needed.
        return new Emboss(amount, preserveColor);
    }
    
}
