/*
 * Turns an image into two colors. A copy is blurred lightly, and each pixel's luminance is
 * compared with 255 * amount. Brighter pixels get fgcolor and the rest get bgcolor, each keeping
 * its alpha. The result is drawn back over the original. The Blur and the editor are created on
 * first use and reused.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.BlockPrintEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Converts the image into a bilevel image.
 * <P><b>Note: the filter will briefly blur the image, then burn it down to a bilevel image</b>
 */
public class BlockPrint extends ImageFilter {

	/**
	 * Public and mutable; the no-argument constructor reads them when it is called.
	 */
	public static float DEFAULT_AMOUNT = 0.5f;
	public static Color DEFAULT_FGCOLOR = Color.white;
	public static Color DEFAULT_BGCOLOR = Color.black;;
	

	float amount;
	Color fgcolor;
	Color bgcolor;
	public BlockPrint() {
		this (DEFAULT_AMOUNT, DEFAULT_FGCOLOR, DEFAULT_BGCOLOR);
	}

	public BlockPrint(float amount, Color fgcolor, Color bgcolor) {
		super();
		this.amount = amount;
		this.fgcolor = fgcolor;
		this.bgcolor = bgcolor;
    }
    
	public String getName() {
		return "fxBlockPrint";
	}

	
	public void setAmount(float amount) {
		this.amount = amount;
	}
	public float getAmount() {
		return amount;
	}	
	
	public Color getBgcolor() {
		return bgcolor;
	}
	public void setBgcolor(Color bgcolor) {
		this.bgcolor = bgcolor;
	}
	public Color getFgcolor() {
		return fgcolor;
	}
	public void setFgcolor(Color fgcolor) {
		this.fgcolor = fgcolor;
	}
	/**
	 * Created once with a fixed strength of 0.1, so amount does not change the blur.
	 */
	transient Blur blur;
	public void filter(BufferedImage bi) {
		
		
		int width = bi.getWidth();		
		int height = bi.getHeight();		
		if (blur == null) {
			blur = new Blur(0.1f);
		}
		// The blur and the thresholding act on this ARGB copy, and its raster yields packed ints
		// in the order the loop unpacks.
		BufferedImage temp = ImageUtilities.checkoutImage(width,
				height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g2 = temp.createGraphics();
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();
		
		blur.filter(temp);
		
		WritableRaster raster = temp.getRaster();
        
		
        // Create the appropriate size array
        int arraySize = width * height;
		int[] savePixels =   Closet.getIntArray(arraySize);
        
        raster.getDataElements(0, 0, width, height, savePixels);        	
		
		// Example: amount 0.5 gives a threshold of 127. A pixel with r=200, g=100, b=50 has
		// luminance 124.5, truncated to 124, so it gets the background color.
		int thresh = (int)(255*amount);
		int fore_r = fgcolor.getRed();
		int fore_g = fgcolor.getGreen();
		int fore_b = fgcolor.getBlue();
		int back_r = bgcolor.getRed();
		int back_g = bgcolor.getGreen(); 
		int back_b = bgcolor.getBlue();		
        for (int i=0; i < savePixels.length; i++) {
            int pixel      = savePixels[i];
            // Assumes default RGB color model
            int a = (pixel >> 24) & 0xff;
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = (pixel >> 0) & 0xff;
            //
            // Use the luminance formula:
            // gray = (30 * R + 59 * G + 11 * B) / 100;
            //
            int intensity = (int)((0.3 * r) + (0.59 * g) + (0.11 * b));
            // The test is strictly greater, so luminance equal to the threshold gets the
            // background; amount 1 makes every pixel background.
            if (intensity > thresh) {
            	// Alpha comes from the blurred copy, not from the original pixel.
            	savePixels[i] = a << 24 | (fore_r << 16) | (fore_g << 8) | (fore_b << 0);
            } else {
            	savePixels[i] = a << 24 | (back_r << 16) | (back_g << 8) | (back_b << 0);            	
            }
            
        }
        // Results go back into temp's raster, which is the same size as bi. Temp is then drawn
        // over bi with SrcOver, so partly transparent results blend with bi's old pixels.
        raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);
        Graphics2D g2d = bi.createGraphics();
        g2d.drawImage(temp, 0, 0, null);
        g2d.dispose();
		// The pooled array is returned only after its contents are written back.
		Closet.putIntArray(savePixels);
		
		ImageUtilities.checkinImage(temp);	
	}	

	/**
	 * The Color objects are shared with the clone; the editor is not copied.
	 */
	public Object clone() throws CloneNotSupportedException {
        return new BlockPrint(amount, fgcolor,bgcolor);
	}

	transient BlockPrintEditor editor; 
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new BlockPrintEditor(this);		
		}
		return editor;
	}	
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof BlockPrintEditor) {
			this.editor = (BlockPrintEditor) editor;		
			editor.setImageFilter(this);
		} else {
			editor = new BlockPrintEditor(this);
		}
	}
	/**
	 * Magnification and rect are ignored; the preview is filtered at full settings while holding
	 * syncLock.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect,
			double maginification) {
		synchronized (syncLock) {
			filter(preview);			
		}
		return true;		
		
	}
	
    
}
