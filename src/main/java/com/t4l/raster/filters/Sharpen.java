/*
 * Sharpens an image with a 3x3 convolution whose strength follows amount. filter pads the image
 * through MirroredBorders and convolves the padded copy into a pooled scratch image. It then
 * copies a window starting at (3,3) back over the original and returns the scratch image. The
 * editor is created lazily and bound back to this filter.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SharpenEditor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Sharpen filter.
 */
public class Sharpen extends ImageFilter {
    public static float DEFAULT_AMOUNT=0.5f;
    float amount;
    transient SharpenEditor editor;

    public String getName() {
        return "fxSharpen";
    }
    
    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new SharpenEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof SharpenEditor) { this.editor = (SharpenEditor)editor;
            editor.setImageFilter(this);
        } else editor = new SharpenEditor(this);
    }

    public Sharpen() {
        this(DEFAULT_AMOUNT);
    }
    
    public Sharpen(float amount) {
        this.amount = amount;
    }

    public float getAmount() { return amount;}
    
    public void setAmount(float amount) { this.amount = amount;}
    
    /**
     * Use mirrored border filtering and a 3x3 convolution kernel to sharpen.
     * 
     * @param bi The BufferedImage to filter.
     */
    public void filter(BufferedImage bi) {
        // Truncates to a whole percentage: amount 0.5 gives 50, and 0.505 also gives 50.
        int strength = (int)((amount*100));

        // hide the edges from the convolution
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi,3);  

        // side weights grow negative with the amount;
        // the center weight keeps the kernel sum at 1
        float corner = 0.0f;
        // With strength 50, side is -1.0 and center is 5.0; strength 0 gives side 0 and center 1,
        // leaving the image unchanged.
        float side = strength/-50.0f;
        float center = (corner*-4.0f)+(side*-4.0f)+1.0f;

        float[] elements = { corner, side, corner,
                             side, center, side,
                             corner, side, corner };
    
        Kernel kernel = new Kernel(3, 3, elements);
        ConvolveOp op = new ConvolveOp(kernel,ConvolveOp.EDGE_ZERO_FILL,null);

        BufferedImage destination = ImageUtilities.checkoutImage(temp.getWidth(),temp.getHeight(),BufferedImage.TYPE_INT_ARGB);
        op.filter(temp,destination);
    
        Graphics2D g2 = bi.createGraphics();
        // The window is shifted by 3 on both axes, the same value passed to MirroredBorders, so
        // output pixel (0,0) comes from destination (3,3).
        g2.drawImage(destination, 0,0,bi.getWidth(),bi.getHeight(),3,3,bi.getWidth()+3,bi.getHeight()+3,null);
        g2.dispose();
    
        ImageUtilities.checkinImage(destination);
    }

    public Object clone() throws CloneNotSupportedException {
        return new Sharpen(amount);
    }
}
