/*
 * Renders an image as two-color pen hatching. Each pixel is first set to a foreground or
 * background color by an intensity threshold; then half as many short random strokes as there are
 * pixels smear sampled colors along a chosen direction. filter does both passes on one pooled int
 * array read from and written back to the raster. previewFilter scales the stroke length by the
 * magnification for one call while holding syncLock, and restores it afterwards.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.GraphicPenEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

public class GraphicPen extends ImageFilter{
    
    public static float  DEFAULT_AMOUNT = .5f;
    public static float DEFAULT_STOKE = .5f;
    /**
     * dir 0..3 picks a fixed step: up-right, right, down-right or down. 4 gives a random walk, and
     * any other value keeps the down-right step set before the switch.
     */
    public static int DEFAULT_DIRECTION = 2;
    public static Color DEFAULT_FGCOLOR = Color.black;
    public static Color DEFAULT_BGCOLOR = Color.white;
    
    float amount;
    float stroke;
    int dir;
    Color fgcolor;
    Color bgcolor;
    /**
     * Drives only the random walk of direction 4; stroke positions and lengths come from
     * Math.random.
     */
    Random rnd = new Random();
    
    public String getName(){
        return "fxGraphicPen";
    }
    
    public GraphicPen(){
        this(DEFAULT_AMOUNT, DEFAULT_STOKE, DEFAULT_DIRECTION, DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
    }
    
    public GraphicPen(float amount, float stroke, int dir, Color fgcolor, Color bgcolor){
        this.amount = amount;
        this.stroke = stroke;
        this.dir = dir;
        this.fgcolor = fgcolor;
        this.bgcolor = bgcolor;
    }
    
    public float getAmount(){
        return amount;
    }
    
    public void setAmount(float amount){
        this.amount = amount;
    }
    
    public Color getBgcolor(){
        return bgcolor;
    }
    
    public void setBgcolor(Color bgcolor){
        this.bgcolor = bgcolor;
    }
    
    public int getDir(){
        return dir;
    }
    
    public void setDir(int dir){
        this.dir = dir;
    }
    
    public Color getFgcolor(){
        return fgcolor;
    }
    
    public void setFgcolor(Color fgcolor){
        this.fgcolor = fgcolor;
    }
    
    public float getStroke(){
        return stroke;
    }
    
    public void setStroke(float stroke){
        this.stroke = stroke;
    }
    
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification){
        synchronized(syncLock){
            float lstroke = stroke;
            // Scaling keeps strokes the same apparent length on a magnified preview; the saved
            // value is restored before the lock is released.
            stroke = (float)( lstroke * maginification);
            filter(preview);
            stroke = lstroke;
        }
        return true;
    }
    
    public void filter(BufferedImage bi){
        // Maps stroke 0..1 to a maximum length of 3..15 pixels. The default 0.5 gives 9, so each
        // stroke is 0 to 8 steps long.
        float ustroke = 12 * stroke + 3;
        int deltax = 1;
        int deltay = 1;
        switch (dir){
            case 0:
                deltax = 1;
                deltay = -1;
                break;
            case 1:
                deltax = 1;
                deltay = 0;
                break;
            case 2:
                deltax = 1;
                deltay = 1;
                break;
            case 3:
                deltax = 0;
                deltay = 1;
                break;
        }
        int width = bi.getWidth();
        int height = bi.getHeight();
        WritableRaster raster = bi.getRaster();
        int arraySize = width*height;
        int[] savePixels = Closet.getIntArray(arraySize);
        raster.getDataElements(0, 0, width, height, savePixels);
        // With amount 0.5 the threshold is 127: pixels of intensity up to 127 become the
        // foreground color and brighter ones the background.
        int thresh = (int)(255 * amount);
        int fore = PixelUtils.color2int(fgcolor);
        int back = PixelUtils.color2int(bgcolor);
        for (int i=0; i< savePixels.length;i++){
            if (PixelUtils.getIntensity(savePixels[i])<= thresh){
                savePixels[i] = fore;
            }else{
                savePixels[i] = back;
            }
        }
        
        
        // Strokes start at random pixels of the already thresholded image, so they only copy the
        // two chosen colors.
        for (int i=0; i<savePixels.length/2; i++){
            int rw = (int)(Math.random() * width);
            int rh = (int)(Math.random() * height);
            int rs = (int)(Math.random() * ustroke);
            // The start pixel itself is not written; its color is laid on the steps after it.
            int rc = savePixels[rh * width + rw];
            for (int j=0; j<rs; j++){
                if (dir!=4){
                    rw += deltax;
                    rh += deltay;
                }else{
                    // Each axis moves forward or back on the sign of a Gaussian draw, roughly even
                    // odds, so the walk can wander off and back into the image.
                    if (rnd.nextGaussian()>0){
                        rw += deltax;
                    }else{
                        rw -= deltax;
                    }
                    if (rnd.nextGaussian()>0){
                        rh+=deltay;
                    }else{
                        rh-=deltay;
                    }
                }
                // Steps that land off the image are skipped, but the stroke carries on from its
                // new position.
                if ((rw<width) && (rw>=0) && (rh<height) && (rh >=0)){
                    savePixels[rh * width + rw] = rc;
                }
            }
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
    }
    
    transient GraphicPenEditor editor;
    public ImageFilterEditor getEditor(){
        if (editor==null){
            editor = new GraphicPenEditor(this);
        }
        return editor;
    }
    public void setEditor(ImageFilterEditor editor){
        if (editor instanceof GraphicPenEditor){
            this.editor = (GraphicPenEditor)editor;
            editor.setImageFilter(this);
        }else{
            editor = new GraphicPenEditor(this);
        }
    }
    
    public Object clone() throws CloneNotSupportedException{
       return new GraphicPen(amount, stroke, dir, fgcolor, bgcolor);
    }
}
