/*
 * Draws an angular (conic) gradient. Each device pixel is mapped back into user space through the
 * inverse transform, and its angle around the center of the bounds is found with two arctangent
 * lookup tables. That angle indexes a color ramp that the constructor builds from color stops and
 * fraction weights. getRaster fills pixels through fillRasterDisc and caches each raster in the
 * shared Closet and in the lastKey/lastRaster pair, which dispose clears. When antialiasing is on,
 * pixels within about sqrt(2) pixels of the seam, where the angle wraps to zero, are blended
 * between the last and the first color.
 */
package com.t4l.awt;

import com.t4l.Closet;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

class AngularGradientPaintContext implements PaintContext{

    /**
     * atanLut1[x] = Math.atan(x / (atanLut1.length - 1) * 8) for
     * x >= 0 && x < atanLut1.length;
     */
    static float atanLut1[] = new float[256];


    /**
     * Equals 255/8 and turns a slope in [0, 8) into a fractional index into atanLut1; for example,
     * a slope of 1 gives 31.875.
     */
    static float atanLut1Multiplier;

    /**
     * atanLut2[x] = Math.atan(8 + x / (atanLut2.length - 1) * 800) for
     * x >= 0 && x < atanLut2.length;
     */

    static float atanLut2[] = new float[256];
    static {
        // The last entry is atan(8), so slopes just under 8 interpolate between entries 254 and
        // 255.
        for(int i = 0; i < atanLut1.length; i++)
            atanLut1[i] = (float)Math.atan(i / ((double)atanLut1.length - 1.0) * 8.0);

        atanLut1Multiplier = (atanLut1.length - 1) / 8.0f;
    }
    /**
     * Equals 255/800 and turns (slope - 8), for slopes in [8, 808), into a fractional index into
     * atanLut2.
     */
    static float atanLut2Multiplier;
    static {
        for(int i = 0; i < atanLut2.length; i++)
            atanLut2[i] = (float)Math.atan(8.0 + i / ((double)atanLut2.length - 1.0) * 800.0);
        atanLut2Multiplier = (atanLut2.length - 1) / 800.0f;
    }


    public static final float PI = (float)java.lang.Math.PI;
    public static final float TWO_PI = PI * 2;
    public static final float SQRT2 = (float)java.lang.Math.sqrt(2);

    /**
     * The constructor may force this off even when the caller asks for antialiasing.
     */
    boolean antialias = false;
    
    Point2D.Float center;
    /**
     * ARGB ramp for one full turn: entry k is used for angles near k * 2PI / gradient.length.
     */
    int gradient[];
    /**
     * Inverse of the paint transform in AffineTransform.getMatrix order: m00, m10, m01, m11, m02,
     * m12.
     */
    double matrix[];
    float heightWidthRatio;
    /**
     * Holds 24 blends; index 0 is the last stop color and index 23 is the first, so the blend
     * crosses the seam in the direction the angle grows.
     */
    int antialiasColors[];
    ColorModel model;
    float initialAngle;
     

    public AngularGradientPaintContext(Rectangle2D.Float bounds, java.awt.Color colors[], float fractions[], AffineTransform t, float initAngle, boolean antialias)
    throws NoninvertibleTransformException{
        // When the first and last colors differ by less than 10 in every channel, the seam is
        // barely visible, so antialiasing is switched off.
        if(antialias){
            Color c1 = colors[0];
            Color c2 = colors[colors.length - 1];
            if(Math.abs(c1.getRed() - c2.getRed()) < 10 &&
               Math.abs(c1.getGreen() - c2.getGreen()) < 10 &&
               Math.abs(c1.getBlue() - c2.getBlue()) < 10 && 
               Math.abs(c1.getAlpha() - c2.getAlpha()) < 10)
                antialias=false;
        }
        this.antialias = antialias;
        this.initialAngle = initAngle;
        
        // The center is kept in user space; pixels are brought into the same space through matrix.
        center = new Point2D.Float((float)bounds.getCenterX(), (float)bounds.getCenterY());
        


        matrix = new double[6];
        // Throws NoninvertibleTransformException when t is singular, because pixels could not be
        // mapped back.
        AffineTransform tInv = t.createInverse();
        tInv.getMatrix(matrix);

        // minFraction starts at 1, so fractions above 1 never raise it; the smallest fraction
        // becomes the unit for segment lengths.
        int n=fractions.length;
        float minFraction=1.0f;
        for (int i=0;i<n;i++) {
            minFraction=minFraction>fractions[i]?fractions[i]:minFraction;
        }

        // Every stop color is ANDed in below, so the top byte stays 0xff only if all the stop
        // colors are fully opaque.
        int transparencyTest=0xff000000;

        int gradients[][]=new int[n][];
        int gradientsTot=1;
        int r1=0;
        int g1=0;
        int b1=0;
        int a1=0;
        int rgb1=0;
        int rgb2=0;

        int nGradients=0;
        float stepSize=0.0f;
        int da=0;
        int dr=0;
        int dg=0;
        int db=0;

        for (int i=0;i<n;i++) {
            // Segment i gets 512 entries per minFraction; for fractions {0.25, 0.75} that is 512
            // and 1536 entries. colors must have one more entry than fractions, because segment i
            // blends colors[i] into colors[i+1].
            nGradients=(int)((fractions[i]/minFraction)*512);
            gradientsTot+=nGradients;
            gradients[i]=new int[nGradients];
            stepSize=1.0f/nGradients;

            rgb1=colors[i].getRGB();
            rgb2=colors[i+1].getRGB();
            a1=(rgb1>>24)&0xff;
            r1=(rgb1>>16)&0xff;
            g1=(rgb1>>8)&0xff;
            b1=(rgb1)&0xff;

            da=((rgb2>>24)&0xff)-a1;
            dr=((rgb2>>16)&0xff)-r1;
            dg=((rgb2>>8)&0xff)-g1;
            db=(rgb2&0xff)-b1;

            transparencyTest&=rgb1;
            transparencyTest&=rgb2;

            // j runs below nGradients, so the segment stops one step short of colors[i+1]; the
            // next segment, or the final slot, supplies that color exactly.
            for (int j=0;j<nGradients;j++) {
                int rgb=(((int)(a1+((j*da)*stepSize)))<<24)
                |(((int)(r1+((j*dr)*stepSize)))<<16)
                |(((int)(g1+((j*dg)*stepSize)))<<8)
                |(((int)(b1+((j*db)*stepSize))));
                gradients[i][j]=rgb;
            }
        }


        // gradientsTot started at 1, which reserves one slot after all the segments.
        gradient=new int[gradientsTot];
        int curOffset=0;
        for (int i=0;i<gradients.length;i++) {
            System.arraycopy(gradients[i],0,gradient,curOffset,gradients[i].length);
            curOffset+=gradients[i].length;
        }
        // The final slot holds the last color without interpolation.
        gradient[gradient.length-1]=colors[colors.length-1].getRGB();
        




        // When every stop is opaque, the 24-bit RGB model is used and no alpha is stored.
        if (transparencyTest>>>24==0xff) {
            model=xrgbmodel;
        }else {
            model=ColorModel.getRGBdefault();
        }
        if(antialias){
            int color1 = colors[colors.length - 1].getRGB();
            int color2 = colors[0].getRGB();
            antialiasColors = new int[24];
            for(int z = 0; z < antialiasColors.length; z++){
                float p = z / ((float)antialiasColors.length - 1);
                int da2 = (int)((color2>>24&0xff) * (1.0f - p) + (color1>>24&0xff) * p + .5);
                int dr2 = (int)((color2>>16&0xff) * (1.0f - p) + (color1>>16&0xff) * p + .5);
                int dg2 = (int)((color2>>8&0xff) * (1.0f - p) + (color1>>8&0xff) * p + .5);
                int db2 = (int)((color2&0xff) * (1.0f - p) + (color1&0xff) * p + .5);
                antialiasColors[antialiasColors.length - 1 - z] = (da2<<24) + (dr2<<16) + (dg2<<8) + db2;
            }
        }
            
    }

    /**
     * Clears only this context's last key and raster; entries already placed in the Closet are
     * left alone.
     */
    public void dispose(){
        lastKey = null;
        lastRaster = null;
    }

    protected void finalize(){
        dispose();
    }




    /**
     * Compares each field that feeds pixel output. Two null antialiasColors arrays count as equal,
     * while exactly one null makes the contexts unequal.
     */
    public boolean equals(Object obj){
        if(!(obj instanceof AngularGradientPaintContext))
            return false;
        AngularGradientPaintContext other = (AngularGradientPaintContext) obj;
        if(antialias != other.antialias ||
           heightWidthRatio != other.heightWidthRatio ||
           initialAngle != other.initialAngle)
            return false;
        if(!center.equals(other.center)) return false;
        if(matrix.length != other.matrix.length) return false;
        for(int i = 0; i < matrix.length; i++)
            if(matrix[i] != other.matrix[i]) return false;
        if(gradient.length != other.gradient.length) return false;
        for(int i = 0; i < gradient.length; i++)
            if(gradient[i] != other.gradient[i]) return false;
        if(antialiasColors != null &&
           other.antialiasColors != null){
            if(antialiasColors.length != other.antialiasColors.length)
                return false;
            for(int i = 0; i < antialiasColors.length; i++)
                if(antialiasColors[i] != other.antialiasColors[i])
                    return false;
            return true;
        }else{
            if((antialiasColors == null) !=
                (other.antialiasColors == null)) return false;
        }
        return true;
    }
        
    



    /**
     * Packs red, green and blue into 24 bits with no alpha mask.
     */
    static ColorModel xrgbmodel=new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff);
    
    public ColorModel getColorModel(){
        return model;
    }




    /**
     * Single-entry cache that is checked after the Closet, so repeated requests for the same tile
     * skip rendering.
     */
    WritableRaster lastRaster;
    GradientClosetKey lastKey;
    
    /**
     * Sizes of zero or less become 1. The raster is looked up in the Closet first, then in the
     * last key; only if both miss is it rendered, then stored in both caches.
     */
    public Raster getRaster(int x, int y, int w, int h){
        if (w<=0) w=1;
        if (h<=0) h=1;
        GradientClosetKey key = new GradientClosetKey(x,y,w,h,this);
        WritableRaster raster=(WritableRaster)Closet.peek(key);
        if(raster !=null) return raster;
        if(lastKey != null && key.equals(lastKey))
            return lastRaster;
        raster=getColorModel().createCompatibleWritableRaster(w,h);


        // The temporary pixel array comes from the Closet pool and is returned to it once
        // setDataElements has copied it into the raster.
        int pixels[]=Closet.getIntArray(w*h);
        int off=0;
        // adjust is the raster's scanline stride minus w; fillRasterDisc adds it to off at the end
        // of each row.
        int adjust=((SinglePixelPackedSampleModel)raster.getSampleModel()).getScanlineStride()-w;
        fillRasterDisc(pixels,off,adjust,x,y,w,h);
        raster.setDataElements(0,0,w,h,pixels);
        Closet.putIntArray(pixels);


        
        Closet.put(key,raster);
        lastKey = key;
        lastRaster = raster;
        return raster;
    }


    /**
     * For each row, the first pixel (x, y + i) is mapped through the inverse matrix, and the
     * vector from it to the center is kept. Each step right subtracts a00 and a10 from that
     * vector, so the loop needs no per-pixel matrix multiply.
     */
    void fillRasterDisc(int pixels[],int off,int adjust,int x,int y,int w,int h){
        int rowLimit=x+w;
        int startOff=0;
        int j=0;
        float X=0.0f;
        float Y=0.0f;
        float a00=(float)matrix[0];
        float a10=(float)matrix[1];
        float a01=(float)matrix[2];
        float a11=(float)matrix[3];
        float a02=(float)matrix[4];
        float a12=(float)matrix[5];
        float dX=0.0f;
        float dY=0.0f;
        float theta, radius;
        // Number of ramp entries per radian of angle.
        float g = gradient.length / TWO_PI;
      
        for (int i=0;i<h;i++) {
            rowLimit=off+w;
            startOff=off;
            // off equals startOff at this point, so j is x, the row's first column.
            j=x+off-startOff;
            X=a00*j+a01*(y+i)+a02;
            Y=a10*j+a11*(y+i)+a12;
            dX = (center.x - X);
            dY = (center.y - Y);
          
            while(off<rowLimit) {
            // A vertical vector has no slope, so the angle is set straight to 3PI/2 or 5PI/2 plus
            // initialAngle before the modulo reduction below.
            if(dX == 0){
                    if(dY > 0)
                        theta = TWO_PI - (PI / 2) + initialAngle;
                    else
                        theta = TWO_PI + PI / 2 + initialAngle;
                }else{
                    float f = dY / dX;
                    float af = f > 0? f: -f;
                    // The table entries on either side are blended linearly; at af = 1 the index
                    // is 31.875, giving 0.125 * atanLut1[31] + 0.875 * atanLut1[32], which is
                    // about PI/4.
                    if(af < 8){
                        float p = af * atanLut1Multiplier;
                        int p2 = (int)p;
                        p = p - p2;
                        theta = (1 - p) * atanLut1[p2] + p * atanLut1[p2 + 1];
                    }else if(af < 808){
                        float p = (af - 8) * atanLut2Multiplier;
                        int p2 = (int)p;
                        p = p - p2;
                        theta = (1 - p) * atanLut2[p2] + p * atanLut2[p2 + 1];
                    }else
                        theta = PI / 2;
                    // The angle is reflected for negative slopes, turned by PI and initialAngle,
                    // and turned another PI when dX is negative, which places it in the correct
                    // half-plane.
                    if(f < 0) theta = TWO_PI - theta;
                    theta = theta + PI + initialAngle;
                    if(dX < 0) theta += PI;
                }
                // Truncating division keeps a negative theta negative, which can happen when
                // initialAngle is negative; the ramp lookup below clamps that case to entry 0.
                theta = theta - TWO_PI * (int)(theta / TWO_PI);
                int oldOffset = off;
                if(antialias){
                    float radius2 = dX * dX + dY * dY;
                    // The exact center has no direction, so it gets the middle blend, index 11.
                    if(radius2 == 0)
                        pixels[off++] = antialiasColors[(antialiasColors.length - 1)/2];
                    else if(radius2 * (theta) * (theta) < 2){ //do antialiasing of the innermost point
                        //linear first guess of the radius
                        if(dX > 0 && dY > 0)
                            radius = 2 * radius2 / (dX + dY);
                        else if(dX > 0)
                            radius = 2 * radius2 / (dX - dY);
                        else if(dY > 0)
                            radius = 2 * radius2 / (-dX + dY);
                        else
                            radius = 2 * radius2 / (-dX - dY);
                        //refine the square root with Newton's method
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        radius -= (radius*radius - radius2) / (2 * radius);
                        // dTheta is the angle that sqrt(2) pixels span at this radius. theta2, the
                        // angle one such step back, is wrapped into [0, 2PI). It comes out greater
                        // than theta only when the step crosses the seam, and k then grows with
                        // theta: for theta = 0.1 and theta2 = 2PI - 0.1, k = 24 * 0.1 / 0.2 = 12.
                        float dTheta = SQRT2 / radius;
                        float theta2 = theta - dTheta;
                        if(theta2 < 0){
                            theta2 = -theta2;
                            theta2 = theta2 - TWO_PI * (int)(theta2 / TWO_PI);
                            theta2 = -theta2 + TWO_PI;
                        }
                        theta2 = theta2 - TWO_PI * (int)(theta2 / TWO_PI);
                        if(theta2 > theta){
                            int k = (int)(antialiasColors.length * theta / (theta + (TWO_PI - theta2)));
                            if(k < 0) k = 0;
                            if(k >= antialiasColors.length) k = antialiasColors.length - 1;
                            pixels[off++] = antialiasColors[k];
                        }
                    }
                }
                // If no antialiased pixel was written, the ramp entry g * theta is used, clamped
                // to both ends of the array.
                if(oldOffset == off){
                    int k = (int)(g * theta);
                    if(k >= gradient.length) k = gradient.length - 1;
                    if(k >= 0)
                        pixels[off++] = gradient[k];
                    else
                        pixels[off++] = gradient[0];
                }
                // Moves the vector one device pixel to the right.
                dX -= a00;
                dY -= a10;
            }
            // Skips the part of the scanline stride beyond w before the next row starts.
            off+=adjust;
        }
    }
}
