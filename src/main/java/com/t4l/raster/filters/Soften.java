/*
 * Blurs an image with a fixed 3x3 convolution over a MirroredBorders-padded copy, then copies the
 * unpadded window back over the original and returns the scratch image to the pool.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * A Soften filter. It softens the image using a 3x3 ConvolveOp blur
 * with a MirroredBorders border filter.
 */
public class Soften extends ImageFilter {

    public String getName() { return "fxSoften";}

    public void filter(BufferedImage bi) {
        float amount = 1.0f;
        int kernelsize=3;
        MirroredBorders mb = new MirroredBorders();
        BufferedImage temp = mb.filter(bi,kernelsize);
    
        // Eight neighbors at 0.1 and the center at 0.2 sum to 1.0, so flat areas keep their
        // brightness while the center counts twice as much as each neighbor.
        Kernel kernel = new Kernel(3, 3, new float[] {
            amount/10.0f, amount/10.0f, amount/10.0f,
            amount/10.0f, amount/5.0f,  amount/10.0f,
            amount/10.0f, amount/10.0f, amount/10.0f });
    
        ConvolveOp op = new ConvolveOp(kernel,ConvolveOp.EDGE_ZERO_FILL,null);
    
        BufferedImage destination = ImageUtilities.checkoutImage(temp.getWidth(),temp.getHeight(),BufferedImage.TYPE_INT_ARGB);
        op.filter(temp,destination);
    
        Graphics2D g2 = bi.createGraphics();
        // kernelsize doubles as the offset into destination, matching the value passed to
        // MirroredBorders.
        g2.drawImage(destination, 0,0,bi.getWidth(),bi.getHeight(),kernelsize,kernelsize,bi.getWidth()+kernelsize,bi.getHeight()+kernelsize,null);
        g2.dispose();    
        
        ImageUtilities.checkinImage(destination);
    }

    public Object clone() throws CloneNotSupportedException {
        return new Soften();
    }
}
