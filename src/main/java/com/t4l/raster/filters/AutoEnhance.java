/*
 * Stretches an image's tonal range: one pass finds the darkest and lightest per-pixel average of
 * red, green and blue, then a reused Levels filter gets low, mid and high points from them and is
 * applied to the same image.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class AutoEnhance extends ImageFilter {


	transient Levels levels; 
	public String getName() {
		return "fxAutoEnhance";
	}
	public void filter(BufferedImage bi) {
		int darkest=255;
		int lightest=0;	
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();

		// Create the appropriate size array
		int arraySize = width * height;
		int[] savePixels =   Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);

		for (int i=0; i < savePixels.length; i++) {
		  int pixel      = savePixels[i];
		  // Assumes default RGB color model
		  int r = (pixel >> 16) & 0xff;
		  int g = (pixel >> 8) & 0xff;
		  int b = (pixel >> 0) & 0xff;		  
		  // Gray level is the plain average of the three channels, from 0 to 255.
		  int a = (r+g+b) /3;				  		  
		  if (a < darkest) darkest = a;
		  if (a > lightest) lightest = a;
		}
		// The pooled array goes back before the Levels pass and is not read again.
		Closet.putIntArray(savePixels);		
		if (levels == null) levels = new Levels();
		// Example: darkest 40 and lightest 200 give mid 80, so low = 40/255 + 0.05 ≈ 0.207, mid =
		// 1 - 80/255 ≈ 0.686 and high = 200/255 - 0.05 ≈ 0.734.
		float mid = (lightest-darkest)/2;
		levels.setLow(Levels.MODE_ALL, darkest/255.f + 0.05f);
		levels.setMid(Levels.MODE_ALL, 1f-mid/255.f);
		levels.setHigh(Levels.MODE_ALL, lightest/255.f - 0.05f);
		levels.filter(bi);

	}

	public Object clone() throws CloneNotSupportedException {
		return new AutoEnhance();
	}



}
