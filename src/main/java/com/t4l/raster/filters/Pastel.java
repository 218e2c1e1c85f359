package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PastelEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Random;

/**
 * Pastel filters the source image using a pastel effect
 */
public class Pastel extends ImageFilter{

	public static float DEFAULT_STOKE = 0.5f;
	public static float DEFAULT_STOKEWIDTH = 0.5f;
	public static int DEFAULT_DIRECTION = 2;
	
    float strokewidth;	
	float stroke;
	int dir;
	Random rnd = new Random();
		
    transient ReduceJaggies rj;
    transient PastelEditor editor;
    
    /** 
     * Returns the name to use when displaying this object in the UI.
     */
    public String getName(){
        return "fxPastels";
    }

    /**
     * Creates a Pastel ImageFilter.
     */
    public Pastel() {
        this(DEFAULT_STOKEWIDTH,DEFAULT_STOKE,DEFAULT_DIRECTION);
    }

    /**
     * Creates a Pastel ImageFilter.
     * 
     * @param strokewidth width of the pastel strokes.
     * @param stroke length of the pastel strokes.
     * @param dir direction of the pastel strokes.
     */
    public Pastel(float strokewidth, float stroke, int dir) {
        this.strokewidth = strokewidth;
        this.stroke = stroke;
        this.dir = dir;
    }
    
    //**********************************************************************
    //Accessors/Mutators  
    //**********************************************************************
    
    public float getStrokewidth(){
        return strokewidth;
    }
    
    public void setStrokewidth(float obj){
        strokewidth = obj;
    }
    
    public int getDir(){
        return dir;
    }
    
    public void setDir(int obj){
        dir = obj;
    }
    
    public float getStroke(){
        return stroke;
    }
    
    public void setStroke(float obj){
        stroke = obj;
    }
    
    /**
     * The stroke length is scaled by the preview magnification only for this call and restored
     * afterwards, inside syncLock so other filter calls never see the temporary value.
     */
    public boolean previewFilter(BufferedImage bi,BufferedImage preview, Rectangle2D rect, double maginification){
        synchronized(syncLock){
            float lstroke = stroke;
            stroke = (float)(lstroke * maginification);
	        filter(preview);
            stroke = lstroke;
        }
        return true;
    }	
	
    /**
     * apply the Pastel-operation
     */
    public void filter(BufferedImage bi) {
 	
		// Strokes are 3 to 15 pixels long and 1 to 5 pixels wide for settings from 0 to 1; e.g. a
		// stroke of 0.5 gives 9.
		float ustroke = 12.0f * stroke + 3.0f;
    	float ustrokewidth = 4.0f * strokewidth + 1.0f;

		int deltax = 1;
		int deltay = 1;

	    // Directions 0 to 3 set a fixed step; any other value keeps the default step of (1,1).
	    switch(dir) {	
	    	case 0 : deltax = 1; deltay = -1; break;		//Upper Right
		    case 1 : deltax = 1; deltay = 0; break;		//Horizontal
		    case 2 : deltax = 1; deltay = 1; break;		//Lower Right

		    case 3 : deltax = 0; deltay = 1; break; 	//Vertical
		}
	    
	    //***Loop Through and Change stuff
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		
		int arraySize = width*height;
		int[] savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0,0,width,height,savePixels);				
		// Half as many strokes as there are pixels are painted, each at a random point and
		// coloured from that point's original pixel at the time it is read.
		for(int i = 0; i < savePixels.length / 2; i++){
			int rw = (int)(Math.random() * width);
			int rh = (int)(Math.random() * height);
			int rs = (int)(Math.random() * ustroke);
			int rc = savePixels[rh * width + rw];
						
			for(int sw = 0; sw < ustrokewidth; sw++){
				int nw = (deltax == 0) ? rw + sw - (int)(ustrokewidth / 2) : rw;
				// The strokewidth parallel lines are offset vertically around the start row (or
				// horizontally around the start column for vertical strokes), so wide strokes stay
				// centred on it.
				int nh = (deltax == 0) ? rh : rh + sw - (int)(ustrokewidth / 2);
				
				// Backing up half the stroke length centres the stroke on its start point.
				nw -= (rs * deltax / 2);
				nh -= (rs * deltay / 2);

				for(int j = 0; j < rs; j++){					
					// Direction 4 makes a random walk, stepping plus or minus one in each axis at
					// random instead of along a straight line.
					if(dir != 4){
						nw += deltax;
						nh += deltay;
					}else{
						//Direction 4
						if(rnd.nextGaussian() > 0.0)
							nw += deltax;
						else
							nw -= deltax;
						
						if(rnd.nextGaussian() > 0.0)
							nh += deltay;
						else
							nh -= deltay;												
					}
					
					// Points stepping off the image are skipped rather than clamped, so strokes
					// near the edge are cut short.
					if(nw < width && nw >= 0 &&
						nh < height && nh >= 0){ 	
				   		savePixels[nh* width + nw] = rc;
					}
				}
			}		
		}
		raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);	
		Closet.putIntArray(savePixels);
		
		// The jaggies reducer is created once and reused across calls.
		if(rj == null) rj = new ReduceJaggies();
		bi = rj.filter(bi);			
    }
   
    //**********************************************************************
    //Editor Related Methods
    //**********************************************************************
    
    public ImageFilterEditor getEditor(){

        if(editor == null){
            editor = new PastelEditor(this);
        }
        
        return editor;
    }
    
    public void setEditor(ImageFilterEditor obj){
        if(obj instanceof PastelEditor){
            editor = (PastelEditor)obj;
            editor.setImageFilter(this);
        }else{
            editor = new PastelEditor(this);
        }
    }
    
    public Object clone() throws CloneNotSupportedException{
    	return new Pastel(this.strokewidth,this.stroke,this.dir);	    
    }
}
