/*
 * Adjusts levels in ARGB pixels: each colour channel is remapped by a low/mid/high curve, first
 * with the shared allHML settings and then with that channel's own settings, and alpha is left as
 * it is. Each settings array holds high at index 0, mid at 1 and low at 2, and the mode constants
 * choose which array the getters and setters use.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.LevelsEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Levels extends ImageFilter
{
	public static  int MODE_ALL   = 0;
	public static  int MODE_RED   = 1;
	public static  int MODE_GREEN = 2;
	public static  int MODE_BLUE  = 3;
		
	public static  int   DEFAULT_MODE = MODE_ALL;
	public static float  DEFAULT_LOW  = 0f;
	public static float  DEFAULT_MID  = .5f;
	public static float  DEFAULT_HIGH = 1f;
	
	/**
	 * The constructor fills any null channel array with defaults, but allHML is stored exactly as
	 * passed.
	 */
	float[] allHML, redHML, greenHML, blueHML;
	
	public String getName() {return "fxLevels";}

	transient LevelsEditor editor;
	public ImageFilterEditor getEditor() 
	{
		if (editor == null)
			editor = new LevelsEditor(this);
		
		return editor;
	}

	public void setEditor(ImageFilterEditor editor) 
	{	
		if (editor instanceof LevelsEditor)
		{
			this.editor = (LevelsEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new LevelsEditor(this);
	}
	
	/**
	 * The defaults (high 1, mid .5, low 0) give a linear curve over the whole range.
	 */
	public Levels()  {this(new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW}, null, null, null);}
	public Levels(float[] allHML, float[] redHML, float[] greenHML, float[] blueHML)
	{
		this.allHML   = allHML;
		this.redHML   = redHML;
		this.greenHML = greenHML;
		this.blueHML  = blueHML;

		if (this.redHML == null)
			this.redHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		if (this.greenHML == null)
			this.greenHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		if (this.blueHML == null)
			this.blueHML = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
	}
	
	public void loadDefaults() 
	{
		super.loadDefaults();
		allHML    = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		redHML    = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		greenHML  = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
		blueHML   = new float[]{DEFAULT_HIGH, DEFAULT_MID, DEFAULT_LOW};
	}
	
	/**
	 * Any mode other than red, green or blue falls through to allHML, in this and every other
	 * getter and setter.
	 */
	public float getHigh(int mode)
	{
		if (mode == MODE_RED)
			return redHML[0];
		else
		if (mode == MODE_GREEN)
			return greenHML[0];
		else
		if (mode == MODE_BLUE)
			return blueHML[0];
		else
			return allHML[0];
	}
	public void setHigh(int mode, float val)
	{
		if (mode == MODE_RED)
			redHML[0] = val;
		else
		if (mode == MODE_GREEN)
			greenHML[0] = val;
		else
		if (mode == MODE_BLUE)
			blueHML[0] = val;
		else
			allHML[0] = val;				
	}

	public float getLow(int mode)
	{
		if (mode == MODE_RED)
			return redHML[2];
		else
		if (mode == MODE_GREEN)
			return greenHML[2];
		else
		if (mode == MODE_BLUE)
			return blueHML[2];
		else
			return allHML[2];
	}
	public void setLow(int mode, float val)
	{
		if (mode == MODE_RED)
			redHML[2] = val;
		else
		if (mode == MODE_GREEN)
			greenHML[2] = val;
		else
		if (mode == MODE_BLUE)
			blueHML[2] = val;
		else
			allHML[2] = val;				
	}

	public float getMid(int mode)
	{
		if (mode == MODE_RED)
			return redHML[1];
		else
		if (mode == MODE_GREEN)
			return greenHML[1];
		else
		if (mode == MODE_BLUE)
			return blueHML[1];
		else
			return allHML[1];
	}
	public void setMid(int mode, float val)
	{
		if (mode == MODE_RED)
			redHML[1] = val;
		else
		if (mode == MODE_GREEN)
			greenHML[1] = val;
		else
		if (mode == MODE_BLUE)
			blueHML[1] = val;
		else
			allHML[1] = val;				
	}
	/**
	 * Runs the full filter on preview alone, under syncLock; bi, rect and magnification are not
	 * used.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification)
	{
		synchronized (syncLock)
		{
			filter(preview);
		}
		return true;
	}
	
	
	public void filter(BufferedImage bi)
	{
		int width  = bi.getWidth();
		int height = bi.getHeight();
		
		WritableRaster raster = bi.getRaster();
		int arraySize = width*height;
		
		// Reads the whole image as packed int pixels into a pooled array, which goes back to
		// Closet after it is written to the raster.
		int[] savePixels   = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);
		int pixel;
		for (int i=0;i<savePixels.length;i++)
		{
			pixel = savePixels[i];

			int a = (pixel >> 24) & 0xff;
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8 ) & 0xff;
			int b = (pixel >> 0 ) & 0xff;
			
			// The shared curve runs first, and its output is the input to the channel curve.
			r = calcValue(r, allHML);
			g = calcValue(g, allHML);
			b = calcValue(b, allHML);
			
			r = calcValue(r, redHML);
			g = calcValue(g, greenHML);
			b = calcValue(b, blueHML);

			int rgb = 
				(a << 24) | 
				(r << 16) | 
				(g << 8 ) | 
				(b << 0 );

			savePixels[i] = rgb;
		}
		
		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
		Closet.putIntArray(savePixels);
	}
	
	private int calcValue(int val, float[] HML)
	{
		//input high, medium and low
		float in_min = HML[2];
		float in_max = HML[0];
		float adjust = HML[1];
		
		//see we stay in range
		if (in_max < 0.00784f) in_max = 0.00784f;
		if (in_min > 0.99210f) in_min = 0.99210f;
		
		// Inverting mid makes the exponent 1/(1.5-mid): mid .5 gives 1 (linear), mid .75 gives
		// 1.33 and darkens midtones, and mid .25 gives 0.8 and brightens them.
		adjust = 1f-adjust;
		
		//apply and scale to byte scope
		float input_val = (val/255f);
		
		// Values at or below low map to 0 and values at or above high map to 1. For example, with
		// low .2, high .6 and mid .5, val 102 becomes .4, then (.4-.2)/.4 = .5, then 127.
		float tmp1 = (input_val - in_min) / (in_max - in_min);
		if (tmp1 < 0f)
			tmp1 = 0f;
		else
		if (tmp1 > 1f)
			tmp1 = 1f;

		float tmp2 = (float)Math.pow(tmp1, 1f/(adjust+.5f));
		
		int r = (int)(255f * tmp2);
		if (r < 0)
			r = 0;
		if (r > 255)
			r = 255;
		
		return r;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Copies all four arrays so the clone's settings can change on their own.
		return new Levels(allHML.clone(), redHML.clone(), greenHML.clone(), blueHML.clone());
	}
}
