/*
 * Bends the pixels inside a circle either outward from its center or inward toward it, using a
 * logarithmic radial mapping whose two directions are inverses of each other. Center and diameter
 * are given as fractions of the image size and curvature as a 0–1 control; filter turns them into
 * pixel values at the start. filter reads the whole raster into one pooled array kept as an
 * untouched source, writes remapped samples into a second copy, stores that back and returns both
 * arrays to Closet. The key given at construction picks the direction and the name.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.FishEyeEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class FishEye extends ImageFilter{
    
    public static float DEFAULT_CX = 0.5f;
    public static float DEFAULT_CY = 0.5f;
    public static float DEFAULT_DIAMETER = 0.5f;
    public static float DEFAULT_CURVATURE= 0.5f;
    public static boolean DEFAULT_INVERSE = false;
    
    /**
     * cx and cy are fractions of width and height; diameter is a fraction of the shorter side.
     */
    float cx, cy, diameter, curvature;
    boolean inverse;
    
    String filterKey = null;
    public String getName(){
        if (filterKey==null) return "fxExplode";
        else return filterKey;
        
    }
    
    public FishEye(){
        this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_CURVATURE, DEFAULT_INVERSE);
    }
    
    /**
     * Only "fxExplode" and "fxPinch" are accepted. They set inverse to false and true, overriding
     * the default, and any other key throws IllegalArgumentException.
     */
    public FishEye(String filterKey){
        this(DEFAULT_CX, DEFAULT_CY, DEFAULT_DIAMETER, DEFAULT_CURVATURE, DEFAULT_INVERSE);
        this.filterKey = filterKey;
        if ("fxExplode".equals(filterKey)){
            inverse = false;
        }else if ("fxPinch".equals(filterKey)){
            inverse = true;
        }else{
            throw new IllegalArgumentException("Cannot initialize FishEye Filter with key:" + filterKey);
        }
    }
    
    public FishEye(float cx, float cy, float diameter, float curvature, boolean inverse){
        this.cx = cx;
        this.cy = cy;
        this.diameter = diameter;
        this.curvature = curvature;
        this.inverse = inverse;
    }
    
    public float getCurvature(){
        return curvature;
    }
    
    public void setCurvature(float curvature){
        this.curvature = curvature;
    }
    
    public float getCx(){
        return cx;
    }
    
    public void setCx(float cx){
        this.cx = cx;
    }
    
    public float getCy(){
        return cy;
    }
    
    public void setCy(float cy){
        this.cy = cy;
    }
    
    public float getDiameter(){
        return diameter;
    }
    
    public void setDiameter(float diameter){
        this.diameter = diameter;
    }
    
    public boolean isInverse(){
        return inverse;
    }
    
    public void setInverse(boolean inverse){
        this.inverse = inverse;
    }
    
    transient FishEyeEditor editor;
    public ImageFilterEditor getEditor(){
        if (editor==null){
            editor = new FishEyeEditor(this);
        }
        return editor;
    }
    
    public void setEditor(ImageFilterEditor editor){
        if (editor instanceof FishEyeEditor){
            this.editor = (FishEyeEditor)editor;
            editor.setImageFilter(this);
        }else{
            editor = new FishEyeEditor(this);
        }
    }
    
    public void filter(BufferedImage bi){
        int width = bi.getWidth();
        int height = bi.getHeight();
        float centerX = width * cx;
        float centerY = height * cy;
        // Example: a 200x100 image with the defaults gives center (100,50), diameter 50, radius
        // 25, and a box covering x 75..124 and y 25..74.
        float fdiameter = Math.min(width, height) * diameter;
        // Maps curvature 0..1 onto 1..100; 0.5 gives 50.5.
        float ucurvature = curvature * 99f + 1;
        WritableRaster raster = bi.getRaster();
        int arraySize = width*height;
        int[] savePixels = Closet.getIntArray(arraySize, true);
        raster.getDataElements(0, 0, width, height, savePixels);
        
        int[] pixels = Closet.getIntArray(savePixels.length, true);
        // pixels is never written, so every sample reads the original image rather than pixels
        // already moved in this pass.
        System.arraycopy(savePixels, 0, pixels, 0,  savePixels.length);
        
        float radius = fdiameter / 2f;
        int startx = (int)(centerX - radius);
        int starty = (int)(centerY - radius);
        int endx = (int)(startx + fdiameter);
        int endy = (int)(starty + fdiameter);
        
        if (startx<0) startx = 0;
        if (starty<0) starty = 0;
        if (endx>width) endx = width;
        if (endy>height) endy = height;
        
        // Keeps w positive when curvature is below -1/99, so the log below gets an argument above
        // 1.
        if (ucurvature<=0) ucurvature = 1;
        double w = (0.001 * ucurvature);
        // s is chosen so both mappings send distance radius to itself. With w 0.0505 and radius
        // 25, s = 25/ln(2.2625) ≈ 30.6, and both formulas give 25 at the rim, so the circle meets
        // the untouched pixels without a seam.
        double s = (double)radius / Math.log(w * radius + 1);
        for (int py=starty; py< endy; py++){
            for (int px=startx; px<endx; px++){
                float dx = px - centerX;
                float dy = py - centerY;
                float distance = (float)Math.sqrt(dx * dx + dy * dy);
                // atan2 takes dx first, so the angle is measured from the y axis; that is why sin
                // yields the x offset and cos the y offset below.
                float angle = (float)Math.atan2(dx, dy);
                // Pixels in the bounding square but outside the circle keep their values.
                if (distance<=radius){
                    float ndistance;
                    // Explode samples nearer the center: with the numbers above, distance 10 reads
                    // from about 7.65, which magnifies the middle. Pinch reads from farther out
                    // (about 12.5), which shrinks it.
                    if (!inverse) {
                        ndistance = (float)((Math.exp(distance / s) - 1.0) / w);
                    } else {
                        ndistance = (float)(s * Math.log(1.0 + w * distance));
                    }
                    if (ndistance<0) ndistance = 0;
                    int nx = (int)(centerX + ndistance * Math.sin(angle));
                    int ny = (int)(centerY + ndistance * Math.cos(angle));
                    
                    // Clamping to the image edges covers circles that reach past the border.
                    if (nx >= width) nx = width -1;
                    if (nx < 0) nx = 0;
                    if (ny >= height) ny = height -1;
                    if (ny < 0) ny = 0;
                    savePixels[py * width + px] = pixels[ny * width + nx];
                }
            }
            
        }
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Closet.putIntArray(savePixels);
        Closet.putIntArray(pixels);
    }
    
    public Object clone()  throws CloneNotSupportedException{
        return new FishEye(cx, cy, diameter, curvature, inverse);
    }
}
