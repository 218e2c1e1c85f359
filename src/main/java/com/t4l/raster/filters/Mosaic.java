/*
 * Pixelates an image by shrinking it into a pooled temporary image and stretching that back over
 * the cleared original. amount sets the block size, since each side is reduced to (1-amount)*0.2
 * of its length. For example, amount .5 turns a 640x480 image into 64x48 samples of 10 pixels
 * each, and amount 1 collapses it to one 1x1 sample.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MosaicEditor;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class Mosaic extends ImageFilter
{
	public static float DEFAULT_AMOUNT = .5f;
	
	float amount;
	
	public String getName() {return "fxMosaic";}
	
	transient MosaicEditor editor;
	public ImageFilterEditor getEditor() 
	{
		if (editor == null)
			editor = new MosaicEditor(this);
		
		return editor;
	}
	public void setEditor(ImageFilterEditor editor) 
	{	
		if (editor instanceof MosaicEditor)
		{
			this.editor = (MosaicEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new MosaicEditor(this);
	}
	
	public Mosaic()                     {this(DEFAULT_AMOUNT);}
	public Mosaic(float amount)
	{
		this.amount = amount;
	}
	
   public float getAmount() {return amount;}
   public void  setAmount(float amount) {this.amount = amount;}	

   /**
    * Filters the full image bi and ignores preview, rect and magnification.
    */
   public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification)
   {
		synchronized (syncLock)
		{
			filter(bi);
		}
		return false;
   }
   
	public void filter(BufferedImage bi) 
	{
		float mos = (1f-amount) * .2f;
		
		int width  = bi.getWidth();
		int height = bi.getHeight();
		
		int nwidth  = (int)(width  * mos);
		int nheight = (int)(height * mos);
		
		// Keeps the reduced size at 1 pixel or more, so amounts of 1 or higher still give a 1x1
		// sample.
		if (nwidth <= 0)
			nwidth = 1;			
		if (nheight <= 0)
			nheight = 1;
			
		BufferedImage temp = ImageUtilities.checkoutImage(nwidth, nheight, BufferedImage.TYPE_INT_ARGB, true);
				
		Graphics2D g = temp.createGraphics();
		g.drawImage(bi, 0, 0, nwidth, nheight, 0, 0, width, height, null);
		g.dispose();
	
		g = bi.createGraphics();
		// Clearing first stops transparent pixels in the reduced copy from blending over the old
		// content.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, width, height);
		g.setComposite(AlphaComposite.SrcOver);
		g.drawImage(temp, 0, 0, width, height, 0, 0, nwidth, nheight, null);
		g.dispose();
	
		// temp came from the pool and is returned to it once drawing is finished.
		temp.flush();
		ImageUtilities.checkinImage(temp);
	}

	public Object clone() throws CloneNotSupportedException
	{
		return new Mosaic(amount);
	}
	
	public String  toString()
	{
		return new StringBuffer() .
		append("name=").append(getName()).append(' ').
		append("amount=").append(amount).
		toString();
	}
   public void fromString(String string)
   {
      try
      {
         Hashtable hash = MiscIO.readTable(string);
         
         // Only amount is read back from the table.
         amount = Float.parseFloat((String)hash.get("amount"));
      }
      catch(NumberFormatException e) {}
   }	
}
