/*
 * Curls one chosen corner of an image like a lifted page, using the corner, size, amount and
 * optional back colour held in the fields. filter copies the image's packed ARGB pixels into a
 * pooled array. It rolls each pixel of a strip along the chosen edge onto a circle, drawing the
 * results into a separate pooled ARGB buffer and clearing the strip in the source. It then writes
 * the source back and draws the buffer over it. colorPixel and shadePixel decide each moved
 * pixel's colour from how far round its circle it has travelled.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PageCurlEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * PageCurl filters the source image using a pagecurl effect.
 */
public class PageCurl extends ImageFilter{
	
	/**
	 * Selects the switch branch in filter; with any other corner value no branch runs, so no
	 * source pixels are moved or cleared.
	 */
	public final static int UPPER_LEFT=1;
	public final static int UPPER_RIGHT=2;
	public final static int LOWER_LEFT=3;
	public final static int LOWER_RIGHT=4;
	
    /**
     * default size
     */
    public static float DEFAULT_SIZE=0.5f;
    /**
     * default corner
     */
    public static int DEFAULT_CORNER=UPPER_LEFT;
    /**
     * default amount
     */
    public static float DEFAULT_AMOUNT=0.5f;
    /**
     * default background
     */
    public static Color DEFAULT_COLOR=null;

    /**
     * Read anew on every filter call, so changes through the setters take effect on the next run.
     */
    float size;
    int corner;
    float amount;
    Color color;
    /**
     * Built lazily by getEditor and excluded from serialization.
     */
    transient PageCurlEditor editor;

    /** 
     * Constructs a  PageCurl Filter.
     */
    public PageCurl() {
        // Default curl is the upper-left corner at half size and half amount, with no back colour.
        this(DEFAULT_CORNER, DEFAULT_SIZE, DEFAULT_AMOUNT,DEFAULT_COLOR);
    }

    public PageCurl(int corner,float size, float amount,Color color) {
    	this.corner=corner;
        this.size = size;
        this.amount=amount;
        this.color=color;
    }
    
    public String getName(){
        return "fxPageCurl";
    }

    
    /**
     * Copies only the four settings, so the copy gets its own editor when one is first requested.
     */
    public Object clone() throws CloneNotSupportedException{
    	return new PageCurl(this.corner,this.size,this.amount,this.color);	    
    }

    //**********************************************************************
    //Editor Related Methods
    //**********************************************************************

    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new PageCurlEditor(this);
        }
        return editor;
    }

    /**
     * An editor of the right type is rebound to this filter; any other editor is discarded and
     * replaced with a new one.
     */
    public void setEditor(ImageFilterEditor obj){
        if(obj instanceof PageCurlEditor){
            editor = (PageCurlEditor)obj;
            editor.setImageFilter(this);
        } else {
            editor = new PageCurlEditor(this);
        }
    }
//**********************************************************************
// Accessors/Mutators  
//**********************************************************************

    public float getAmount(){
        return amount;
    }
    
    public void setAmount(float obj){
        amount = obj;
    }

    public Color getColor(){
        return color;
    }
    
    public void setColor(Color obj){
        color = obj;
    }

    public int getCorner(){
        return corner;
    }
    
    public void setCorner(int obj){
        corner = obj;
    }

    public float getSize(){
        return size;
    }
    
    public void setSize(float obj){
        size = obj;
    }

    /**
     * apply the PageCurl-operation
     */
    public void filter(BufferedImage bi) {
    	// Local copy so the whole pass uses one size value.
    	float fsize = size;

    	int width=bi.getWidth();
    	int height=bi.getHeight();
    	// Expects a raster whose data elements are one int per pixel, with alpha in bits 24 to 31,
    	// as in TYPE_INT_ARGB.
    	int arraySize=width*height;

		WritableRaster biraster=bi.getRaster();
		int[] srcPixels=Closet.getIntArray(arraySize);
		biraster.getDataElements(0,0,width,height,srcPixels);		
				
        // Checked out with the source's size so curl indices match source indices; returned to the
        // pool once drawn.
        BufferedImage curl = ImageUtilities.checkoutImage(width,height,BufferedImage.TYPE_INT_ARGB,true);

		WritableRaster raster=curl.getRaster();
		int[] curlPixels=Closet.getIntArray(arraySize,true);
		raster.getDataElements(0,0,width,height,curlPixels);		

		// The widest curl's circumference is 0.85 * width * size; with width 400 and size 0.5,
		// radius is about 27.06 and the circumference is 170.
		float radius = (float)(0.85f * width / (2 * Math.PI)) * fsize;
		float maxy = (float)height;
		float yradius;
		double  circum = 2 * Math.PI * radius;
		double phase = amount * circum;
		double  PI=Math.PI;
		// Only an initial value; every row below overwrites both coordinates.
		Point center = new Point((int)(phase),(int)(radius)); 
		switch(corner){
			case UPPER_LEFT:
		    	// Rows run from the bottom edge up; the row radius grows linearly from 0 at y =
		    	// height to the full radius at y = 0, so the curl tapers away from the top.
		    	for(int y=(int)(maxy); y>=0;y--){
		    		// Width 400, height 300, size 0.5, amount 0.5 on row 150: yradius ≈ 13.53,
		    		// circum ≈ 85, and a strip about 42 pixels wide is curled.
		    		yradius = ((maxy-y)/maxy) * radius;
		    		
		    		circum = 2 * Math.PI * yradius;
		    		phase = amount * circum;
		    		center.x = (int)(phase);
		    		// Centres the circle yradius below the row, so the row sits on its top point.
		    		center.y = (int)(yradius) + y;
		    
		    		// Skips rows whose circle is too small to draw, including y = height, which
		    		// would index past the array.
		    		if(yradius > 1){
		    			for(int x = (int)(phase); x >= 0; x--){	    		
		    				// Distance back from the fold column; at x = phase the angle is -π/2
		    				// and the pixel maps onto itself.
		    				double arclength = phase - x;
		    				// An angle of arclength / yradius makes the arc travelled on the
		    				// circle equal to the distance along the strip, so the strip rolls
		    				// without stretching.
		    				double angle = -(arclength / yradius) - PI / 2;
		    				
		    				int nx = (int)(center.x + yradius * (float)(Math.cos(angle)));
		    				int ny = (int)(center.y + yradius * (float)(Math.sin(angle)));		    			
		    				// Clamping keeps points that land off the image on its border, so the
		    				// index below is always valid.
		    				if(nx < 0) nx = 0;
		    				if(ny< 0) ny = 0;
		    				if(nx >= width) nx = width-1;
		    				if(ny >= height) ny = height-1;
		    			
		    				int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xff;
		    				// Fully transparent source pixels are not drawn, so they leave the
		    				// curl buffer unchanged.
		    				if(srcAlpha > 0){
		    					int pixel = colorPixel(circum,(int)(arclength),srcPixels[y * width + x],color);
		    					pixel = shadePixel(circum,(int)(arclength),pixel);
		    					curlPixels[ny * width + nx] = pixel;

			    				// Also writes the four neighbours, filling the gaps left by
			    				// rounding nx and ny to whole pixels.
			    				if(ny > 0)
			    					curlPixels[(ny - 1) * width + nx] = pixel;	
			    					
								if(ny < height - 2)
			    					curlPixels[(ny + 1) * width + nx] = pixel;	
			    					
								if(nx > 0)
			    					curlPixels[ny * width + (nx - 1)] = pixel;	
			    					
								if(nx < width - 2)
			    					curlPixels[ny * width + (nx + 1)] = pixel;	
			    					
			    			}					    			
		    			}
		    			
						// Clears the curled strip in the source to transparent, leaving the fold
						// column itself intact.
						for(int x = (int)(phase) - 1; x >= 0; x--){
							srcPixels[y * width + x] = 0;				
						}
					}
				}
				break;
				
			// Mirror of the upper-left case: the fold sits at width - phase and the angle's sign
			// is flipped, so the strip rolls toward the right edge.
			case UPPER_RIGHT:
		    	for(int y=(int)(maxy); y>=0;y--){
					
					yradius = ((maxy-y)/maxy) * radius;
					
					circum = 2 * PI * yradius;
					phase = amount * circum;
					center.x = (int)(width - phase);
					center.y = (int)(yradius) + y;
			
					if(yradius > 1){
						for(int x = (int)(width - phase); x < width; x++){	
				
							// Zero at the fold column and growing toward the right edge, to phase
							// - 1 at x = width - 1.
							double arclength = phase - (width-x) ;
							double angle = arclength / yradius - PI / 2;
							
							int nx = (int)(center.x + yradius * (float)(Math.cos(angle)));
							int ny = (int)(center.y + yradius * (float)(Math.sin(angle)));	
							if(nx < 0) nx = 0;
		    				if(ny< 0) ny = 0;
		    				if(nx >= width) nx = width-1;
		    				if(ny >= height) ny = height-1;
							
		    				int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xff;
		    				if(srcAlpha > 0){
		    					
		    					int pixel = colorPixel(circum,(int)(arclength),srcPixels[y * width + x],color);
		    					pixel = shadePixel(circum,(int)(arclength),pixel);
		    					
		    					curlPixels[ny * width + nx] = pixel;
		    					if(ny > 0)
			    					curlPixels[(ny - 1) * width + nx] = pixel;	
			    					
								if(ny < height - 2)
			    					curlPixels[(ny + 1) * width + nx] = pixel;	
			    					
								if(nx > 0)
			    					curlPixels[ny * width + (nx - 1)] = pixel;	
			    					
								if(nx < width - 2)
			    					curlPixels[ny * width + (nx + 1)] = pixel;	
				
							}
						}
					
						for( int x = (int)(width - phase) - 1; x < width; x++){					
							srcPixels[y * width + x] = 0;				
						}
					}
				}
				break;
				
			// Rows run from the top down; yradius is y / height * radius, so the curl is largest
			// near the bottom.
			case LOWER_LEFT:
		    	for(int y=(int)(height - maxy); y<height;y++){
					yradius = ((maxy-(height - y))/maxy) * radius;
					
					circum = 2 * Math.PI * yradius;
					phase = amount * circum;
					center.x = (int)(phase);
					// The circle sits above the row, and the sine term is subtracted below to
					// mirror the upper cases vertically.
					center.y = (int)(y - yradius);
			
					if(yradius > 1){
						for(int x = (int)(phase); x >= 0; x--){
							
							double arclength = phase - x;
							double angle = -(arclength / yradius) - PI / 2;
							
							int nx = (int)(center.x + yradius * (float)(Math.cos(angle)));
							int ny = (int)(center.y - yradius * (float)(Math.sin(angle)));	
							if(nx < 0) nx = 0;
		    				if(ny< 0) ny = 0;
		    				if(nx >= width) nx = width-1;
		    				if(ny >= height) ny = height-1;
			
				    		int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xff;
		    				if(srcAlpha > 0){
		    				
			    				int pixel = colorPixel(circum,(int)(arclength),srcPixels[y * width + x],color);
		    					pixel = shadePixel(circum,(int)(arclength),pixel);
		    			
		    					curlPixels[ny * width + nx] = pixel;		
		    					if(ny > 0)
			    					curlPixels[(ny - 1) * width + nx] = pixel;	
			    					
								if(ny < height - 2)
			    					curlPixels[(ny + 1) * width + nx] = pixel;	
			    					
								if(nx > 0)
			    					curlPixels[ny * width + (nx - 1)] = pixel;	
			    					
								if(nx < width - 2)
			    					curlPixels[ny * width + (nx + 1)] = pixel;	
			    					
							}
						}
			
						for( int x = (int)(phase) - 1; x >= 0; x--){			
							srcPixels[y * width + x] = 0;				
						}
					}
				}
				break;
				
			// Combines the right-edge fold of UPPER_RIGHT with the vertical mirroring of
			// LOWER_LEFT.
			case LOWER_RIGHT:
		    	for(int y=(int)(height - maxy); y<height;y++){
					
					yradius = ((maxy-(height - y))/maxy) * radius;
					
					circum = 2 * Math.PI * yradius;
					phase = amount * circum;
					center.x = (int)(width - phase);
					center.y = (int)(y - yradius);
			
					if(yradius > 1){
						for(int x = (int)(width - phase); x < width; x++){
							
							double arclength = phase - (width-x);
							double angle = arclength / yradius - PI / 2;
							
							
							int nx = (int)(center.x + yradius * (float)(Math.cos(angle)));	    			
							int ny = (int)(center.y - yradius * (float)(Math.sin(angle)));		
							if(nx < 0) nx = 0;
		    				if(ny< 0) ny = 0;
		    				if(nx >= width) nx = width-1;
		    				if(ny >= height) ny = height-1;
			    
				    		int srcAlpha = (srcPixels[y * width + x] >> 24) & 0xff;
		    				if(srcAlpha > 0){		    					
			    					
			    				int pixel = colorPixel(circum,(int)(arclength),srcPixels[y * width + x],color);
		    					pixel = shadePixel(circum,(int)(arclength),pixel);
		    					curlPixels[ny * width + nx] = pixel;		

		    					if(ny > 0)
			    					curlPixels[(ny - 1) * width + nx] = pixel;	
			    					
								if(ny < height - 2)
			    					curlPixels[(ny + 1) * width + nx] = pixel;	
			    					
								if(nx > 0)
			    					curlPixels[ny * width + (nx - 1)] = pixel;	
			    					
								if(nx < width - 2)
			    					curlPixels[ny * width + (nx + 1)] = pixel;	
			    					
							}	
						}
									
						for( int x = (int)(width - phase) - 1; x < width; x++){					
							srcPixels[y * width + x] = 0;				
						}
					}
				}
				break;

				
		}
				
		// Writes the source back with the curled strips cleared, before the curl is drawn over
		// them.
		biraster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),srcPixels);		
		raster.setDataElements(0,0,width,height,curlPixels);		

	
		Graphics2D g2=bi.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The curl buffer's alpha lets the cleared source show through wherever no curled pixel
		// landed.
		g2.drawImage(curl,0,0,null);
		g2.dispose();	
		
		// Returns the checked-out image and both pooled arrays once drawing has finished with
		// them.
		ImageUtilities.checkinImage(curl);	
		Closet.putIntArray(srcPixels);
		Closet.putIntArray(curlPixels);
	}
	
	/**
	 * Beyond a quarter of the row's circumference the pixel is replaced by the back colour; a null
	 * colour keeps the original pixel at every distance.
	 */
	private int colorPixel(double circum, int x, int p,Color bg){
 		int pixel=p;
		// The distance arrives truncated to an int; circum exceeds 2π because only rows with
		// yradius > 1 get here, so there is no division by zero.
		float ratio = (float)(x/circum);
		if (bg != null && ratio > 0.25){
			pixel =  bg.getRGB();
		}
		return pixel;
	}	

	/**
	 * Brightness change is a triangle wave of the fraction travelled round the circle: ratio 0
	 * gives 0, 0.1 gives 0.2, 0.25 gives 0.5, 0.5 gives 0 and 0.75 gives 0.5 again.
	 */
	private int shadePixel(double circum, int x, int pixel){
  		float ratio = (float)(x/circum);
  		float delta = 0.50f;
		if(ratio <= 0.25){
    		delta = ratio * 4 * 0.5f;
		} else if(ratio > 0.25 && ratio <= 0.5){
    		delta = (float)((1 - (ratio - 0.25) * 4) * 0.5);					    				
		} else if(ratio > 0.5 && ratio <= 0.75){
    		delta = (float)((ratio-0.5) * 4 * 0.5);
		} else if(ratio > 0.75){
		   	delta = (float)((1 - (ratio-0.75) * 4) * 0.5);												    		
		}
		if(delta >= 1)
			System.out.println(ratio+","+delta);
		// The shaded pixel replaces the coloured one that colorPixel produced.
		pixel=PixelUtils.adjustBrightness(pixel,delta);
		return pixel;
	}
	
}
