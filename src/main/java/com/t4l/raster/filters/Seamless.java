/*
 * Makes an image tile seamlessly by blending its edges together. filter stretches the image into a
 * square scratch image whose side is the larger dimension and hands it to one of four blend
 * routines chosen by type. It then stretches the result back over the original and returns the
 * scratch image to the ImageUtilities pool. The circular, rectangular and mirrored blends fade a
 * copy with an alpha mask and draw it back over the square, shifted or flipped, with option
 * picking horizontal, vertical or both directions. The kaleidoscope rewrites the pixel buffer in
 * place by octant symmetry.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Closet;
import com.t4l.awt.DiamondGradientPaintExt;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**
 * A seamless blend filter.
 */
public class Seamless extends ImageFilter {
    public static int DEFAULT_TYPE = 0;
    public static int DEFAULT_OPTION = 2;

    /**
     * Values for type; filter compares against these, and any other value leaves the image only
     * stretched and restored.
     */
    public static int TYPE_CIRCLUAR     = 0;
    public static int TYPE_RECTANGULAR  = 1;
    public static int TYPE_MIRRORED     = 2;
    public static int TYPE_KALEIDOSCOPE = 3;

    /**
     * Values for option; in circleBlend and rectangleBlend a value matching none of these draws no
     * shifted copies.
     */
    public static int OPTION_HORIZONTAL = 0;
    public static int OPTION_VERTICAL   = 1;
    public static int OPTION_BOTH       = 2;

    int type;
    int option;

    public String getName() {
        return "fxSeamless";
    }

    public Seamless() {
        this(DEFAULT_TYPE,DEFAULT_OPTION);
    }

    public Seamless(int type, int option) {
        this.type = type;
        this.option = option;
    }

    public void filter(BufferedImage bi) {
        int width = bi.getWidth();
        int height = bi.getHeight();
        int tsize;

        // The square side is the larger dimension, e.g. 300x200 gives tsize 300, so the narrower
        // axis is stretched before blending and squeezed back afterwards.
        if(width >= height) {
            tsize = width;
        } else tsize = height;

        BufferedImage temp = ImageUtilities.checkoutImage(tsize,tsize,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = temp.createGraphics();
        g2.drawImage(bi,0,0,tsize,tsize,0,0,width,height,null);
        g2.dispose();

        if(type == TYPE_CIRCLUAR) {
            temp = circleBlend(temp,option);
        } else if(type == TYPE_RECTANGULAR) {
            temp = rectangleBlend(temp,option);
        } else if(type == TYPE_MIRRORED) {
            temp = mirroredBlend(temp,option);
        } else if(type == TYPE_KALEIDOSCOPE) {
            temp = kaleidoscope(temp);
        }
        
        g2 = bi.createGraphics();
        g2.drawImage(temp,0,0,width,height,0,0,tsize,tsize,null);
        g2.dispose();

        ImageUtilities.checkinImage(temp);
    }

    private BufferedImage mirroredBlend(BufferedImage bi, int option) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage temp = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = temp.createGraphics();
        g.drawImage(bi,0,0,null);
        Color c2 = new Color(0,0,0,0);
        Color c1 = new Color(0,0,0,255);

        // hp runs from top center to bottom center and vp from left middle to right middle, each
        // from opaque c1 to transparent c2. Under DstIn only their alpha matters, scaling the
        // copy's alpha along that axis.
        GradientPaintExt hp = new GradientPaintExt(w/2,0,w/2,h,
                                                   new float[] { 1.0f }, new Color[] { c1, c2 });
        GradientPaintExt vp = new GradientPaintExt(0,h/2,w,h/2,
                                                   new float[] { 1.0f }, new Color[] { c1, c2 });

        if(option == OPTION_HORIZONTAL) {
            g.setComposite(AlphaComposite.DstIn);
            g.setPaint(hp);
            g.fillRect(0,0,w,h);
            // The faded copy is mirrored left to right after the mask is applied, and is later
            // drawn over the unmasked bi.
            flip(temp,true);
        } else if(option == OPTION_VERTICAL) {
            g.setComposite(AlphaComposite.DstIn);
            g.setPaint(vp);
            g.fillRect(0,0,w,h);
            flip(temp,false);
        } else {
            g.setComposite(AlphaComposite.DstIn);
            g.setPaint(hp);
            g.fillRect(0,0,w,h);
            flip(temp,true);

            // The both-directions branch paints vp before the vertical flip.
            g = temp.createGraphics();
            g.setComposite(AlphaComposite.DstIn);
            g.setPaint(vp);
            g.fillRect(0,0,w,h);
            flip(temp,false);
        }

        // With the default SrcOver composite the masked, flipped copy is laid over the original
        // square, which shows through wherever the copy is transparent.
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(temp,0,0,null);
        g2.dispose();

        ImageUtilities.checkinImage(temp);
        return bi;
    }

    /**
     * Mirrors bi in place. For horizontal, the -1 scale followed by translating by -width maps x
     * to width - x, e.g. x 10 in a 200-wide image goes to 190. The vertical branch replaces the
     * transform so that y maps to height - y instead.
     */
    public void flip(BufferedImage bi, boolean horizontal) {
        BufferedImage temp = ImageUtilities.checkoutImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_INT_ARGB);

        AffineTransform transform;
        transform = AffineTransform.getScaleInstance(-1,1);

        if(horizontal) {
            transform.translate(-bi.getWidth(),0);
        } else {
            transform = AffineTransform.getScaleInstance(1,-1);
            transform.translate(0,-bi.getHeight());
        }

        AffineTransformOp atop = new AffineTransformOp(transform,AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
        // With a null destination, AffineTransformOp allocates the flipped image itself.
        temp = atop.filter(bi,null);

        Graphics2D g = bi.createGraphics();
        // Src replaces bi's pixels, alpha included, instead of blending the flipped image with
        // what is already there.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(temp,0,0,null);
        g.dispose();

        ImageUtilities.checkinImage(temp);
    }

    /**
     * Fades a copy radially toward its corners, clears bi, then draws the copy shifted by half the
     * size. For a 200-wide square, the horizontal option draws copies at x -100 and 100, so the
     * original left and right edges meet in the middle. Both outer edges then show the copy's
     * central column, which matches across the tile boundary.
     */
    private BufferedImage circleBlend(BufferedImage bi, int option) {
        int w = bi.getWidth();
        int h = bi.getHeight();

        BufferedImage temp = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = temp.createGraphics();
        g.drawImage(bi,0,0,null);

        quickRadialAlphaGradient(temp);
        g.dispose();

        int hw = bi.getWidth()/2;
        int hh = bi.getHeight()/2;

        Graphics2D g2 = bi.createGraphics();
        // Clearing first means only the faded copies appear, and areas where every copy is
        // transparent stay transparent.
        g2.setComposite(AlphaComposite.Clear);
        g2.fillRect(0,0,w,h);

        g2.setComposite(AlphaComposite.SrcOver);

        if(option == OPTION_HORIZONTAL) {
            g2.drawImage(temp,-hw,0,null);
            g2.drawImage(temp, hw,0,null);
        } else if(option == OPTION_VERTICAL) {
            g2.drawImage(temp,0,-hh,null);
            g2.drawImage(temp,0, hh,null);
        } else if(option == OPTION_BOTH) {
            // OPTION_BOTH draws the four diagonal shifts and the four edge-aligned shifts, eight
            // copies in all; the unshifted copy is not drawn.
            g2.drawImage(temp,-hw,-hh,null);
            g2.drawImage(temp, hw,-hh,null);
            g2.drawImage(temp,-hw, hh,null);
            g2.drawImage(temp, hw, hh,null);
            g2.drawImage(temp,-hw,  0,null);
            g2.drawImage(temp, hw,  0,null);
            g2.drawImage(temp,  0,-hh,null);
            g2.drawImage(temp,  0, hh,null);
        }    

        g2.dispose();
        ImageUtilities.checkinImage(temp);
        return bi;
    }

    /**
     * Masks a copy under DstIn with a DiamondGradientPaintExt spanning the whole square. It then
     * draws shifted copies over bi without clearing it, and finally draws the masked copy at its
     * own position on top of everything.
     */
    private BufferedImage rectangleBlend(BufferedImage bi, int option) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        BufferedImage temp = ImageUtilities.checkoutImage(w,h,BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = temp.createGraphics();
        g.drawImage(bi,0,0,null);

        Rectangle2D bounds = new Rectangle2D.Double(0,0,w,h);
        Color c2 = new Color(0,0,0,0);
        Color c1 = new Color(0,0,0,255);

        DiamondGradientPaintExt p = new DiamondGradientPaintExt(bounds,
                                                                new Color[] { c1, c2},
                                                                new float[] { 1.0f } );

        g.setComposite(AlphaComposite.DstIn);
        g.setPaint(p);
        g.fillRect(0,0,w,h);

        g.dispose();

        int hw = bi.getWidth()/2;
        int hh = bi.getHeight()/2;

        Graphics2D g2 = bi.createGraphics();

        if(option == OPTION_HORIZONTAL) {
            g2.drawImage(temp,-hw,0,null);
            g2.drawImage(temp, hw,0,null);
        } else if(option == OPTION_VERTICAL) {
            g2.drawImage(temp,0,-hh,null);
            g2.drawImage(temp,0, hh,null);
        } else if(option == OPTION_BOTH) {
            g2.drawImage(temp,-hw,-hh,null);
            g2.drawImage(temp, hw,-hh,null);
            g2.drawImage(temp,-hw, hh,null);
            g2.drawImage(temp, hw, hh,null);
        }
        g2.drawImage(temp,0,0,null);
        g2.dispose();

        ImageUtilities.checkinImage(temp);
        return bi;
    }
    
    /**
     * Copies each pixel of one octant around the center into the other seven octants.
     */
    private BufferedImage kaleidoscope(BufferedImage bi) {
        // Writes straight into the image's int buffer, so bi must be backed by a DataBufferInt or
        // the cast throws; changes need no write-back to the raster.
        int[] savePixels = (((DataBufferInt)bi.getRaster().getDataBuffer()).getData());
        int width = bi.getWidth();
        int height = bi.getHeight();
        int centerx = (int) (width / 2.0f);
        int centery = (int) (height / 2.0f);
        int tx,ty;
        // x runs 0..centerx and y runs 0..x, covering the octant right of center on or below the
        // diagonal, and each source pixel there is written to its seven mirror images. E.g. with
        // centerx = centery = 100, x 3 and y 1, the pixel at (103,101) is copied to (97,101),
        // (97,99), (103,99), (101,103), (99,103), (101,97) and (99,97). The source octant is only
        // ever rewritten with its own value, so the visiting order does not change the result.
        for(int x=0;x<=centerx;x++) for(int y=0;y<=x;y++) {
            // Clamping keeps the index inside the buffer where centerx+x reaches width, e.g.
            // 100+100 in a 200-wide image becomes 199.
            tx=clamp(centerx+x,0,width-1);ty=clamp(centery+y,0,height-1);
            int pixel = savePixels[ty*width+tx];

            tx=clamp(centerx-x,0,width-1);ty=clamp(centery+y,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx-x,0,width-1);ty=clamp(centery-y,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx+x,0,width-1);ty=clamp(centery-y,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx+y,0,width-1);ty=clamp(centery+x,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx-y,0,width-1);ty=clamp(centery+x,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx+y,0,width-1);ty=clamp(centery-x,0,height-1);
            savePixels[ty*width+tx] = pixel;

            tx=clamp(centerx-y,0,width-1);ty=clamp(centery-x,0,height-1);
            savePixels[ty*width+tx] = pixel;
        }
        return bi;
    }

    private int clamp(int x, int min, int max) {
        return (x < min) ? min : ((x > max) ? max : x);
    }

    public Object clone() throws CloneNotSupportedException {
        return new Seamless(type,option);
    }

    /**
     * Replaces each pixel's alpha with a value computed from its distance to the image center,
     * keeping red, green and blue. The distance is divided by the center-to-corner distance: in a
     * 200x200 image that radius is about 141.4, so the pixel at (100,0) gets a ratio of about
     * 0.71.
     */
    public void quickRadialAlphaGradient(BufferedImage bi) {
        float startAlpha = 1.0f;
        float endAlpha = 0.0f;
        int alpha = 0;
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int size = width * height;
        int[] savePixels = Closet.getIntArray(size);
        raster.getDataElements(0,0,width,height,savePixels);
        Point2D centerPoint = new Point2D.Double(width*.5,height*.5);
        double radius = centerPoint.distance(0,0);

        for (int y = 0;  y < height;  y++) {
            for (int x = 0;  x < width;  x++) {
                int p = y*width+x;
                int pixel = savePixels[p];

                alpha = (pixel >> 24) & 0xff;
                int red   = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue  = (pixel >> 0) & 0xff;

                double distance = centerPoint.distance(x,y);
                double ratio = distance / radius;

                // Corner pixels reach a ratio of exactly 1, and the clamps hold every ratio within
                // [0, 1].
                if(ratio > 1.0) ratio = 1.0;
                if(ratio < 0.0) ratio = 0.0;

                // Since endAlpha - startAlpha is -1, any ratio above 0 gives a negative alpha, which
                // the shift into the top byte then encodes.
                alpha=(int)(255.0*(endAlpha-startAlpha)*ratio);
                int rgb = (alpha << 24) | (red << 16) | (green << 8) | (blue << 0);
                savePixels[p] = rgb;
            }
        }
        raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
        Closet.putIntArray(savePixels);
    }
}
