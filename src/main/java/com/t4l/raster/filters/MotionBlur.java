/*
 * Blurs an image in place along one direction by averaging each pixel with samples stepped along
 * (sin(-angle), cos(-angle)). filter reads the raster into a pooled int array, keeps an unmodified
 * copy to sample from, writes the averages back and returns both arrays to the pool. previewFilter
 * scales amount by the magnification under syncLock, runs filter on the preview, then restores
 * amount.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MotionBlurEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class MotionBlur 
extends ImageFilter
{
	public static float DEFAULT_AMOUNT = 0.5f;
	public static float DEFAULT_ANGLE = 0.5f;
	float amount;
	float angle;

	public String getName()
	{
		return "fxMotionBlur";
	}

	/**
	 * Transient, so it is not serialized; getEditor rebuilds it on first use.
	 */
	transient MotionBlurEditor editor;
	
	public ImageFilterEditor getEditor()
	{
		if (editor == null)
		{
			editor = new MotionBlurEditor(this);
		}
		return editor;
	}

	public void setEditor(ImageFilterEditor editor)
	{
		if (editor instanceof MotionBlurEditor)
		{
			this.editor = (MotionBlurEditor)editor;
			editor.setImageFilter(this);
		}
		else
		{
			this.editor = new MotionBlurEditor(this);
		}
	}
	
	public MotionBlur()
	{
		this(DEFAULT_AMOUNT, DEFAULT_ANGLE);
	}
	
	/**
	 * Will create a new <code>MotionBlur</code> instance.
	 * @param amount a value between 0 and 1
	 * @param angle the blur direction in radians
	 */
	public MotionBlur(float amount, float angle)
	{
		this.amount = amount;
		this.angle = angle;
	}

	/**
	 * @param amount a value between 0 and 1
	 */
	public void setAmount(float amount)
	{
		this.amount = amount;
	}

	/**
	 * @return a value between 0 and 1
	 */
	public float getAmount()
	{
		return amount;
	}
	
	/**
	 * @return the blur direction in radians
	 */
	public float getAngle()
	{
		return angle;
	}

	/**
	 * @param angle the blur direction in radians
	 */
	public void setAngle(float angle)
	{
		this.angle = angle;
	}

	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification)
	{
		synchronized(syncLock)
		{
			float oamount = amount;
			
			// The scaled value only lasts for this call: 0.5 at magnification 2 becomes 1.0,
			// giving 60 samples.
			amount = (float) (amount * maginification);
			
			filter(preview);
			
			amount = oamount;			
		}
		
		return true;
	}

	/**
	 * Averages each pixel with the pixels sampled along the blur direction.
	 */
	public void filter(BufferedImage bi)
	{
		// Sample count per pixel: amount 0.5 gives 35, so i runs 0 to 34.
		float amt = (10 + 50 * amount);
		
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		WritableRaster raster = bi.getRaster();
		
		int arraySize = width * height;
		int[] savePixels = Closet.getIntArray(arraySize);
		
		raster.getDataElements(0, 0, width, height, savePixels);
		
		// Sampling reads this untouched copy, so later pixels average the original values, not
		// ones already blurred into savePixels.
		int[] pixels = Closet.getIntArray(savePixels.length);
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);
		
		float sin = (float)Math.sin(-angle);
		float cos = (float)Math.cos(-angle);

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int b = 0;
				int g = 0;
				int r = 0;
				int a = 0;
				int count = 0;
				for (int i = 0; i < amt; i++)
				{
					// Step i=0 is the pixel itself and always in bounds, so count is at least 1;
					// casts truncate toward zero.
					int nx = (int)(x + i*sin);
					int ny = (int)(y + i*cos);
					// Samples past the edge are skipped, so border pixels average fewer values.
					if (nx >= 0 && nx < width && ny >= 0 && ny < height)
					{
						int pixel = pixels[ny * width + nx];
						a += (pixel >> 24) & 0xFF;
						r += (pixel >> 16) & 0xFF;
						g += (pixel >>  8) & 0xFF;
						b += (pixel >>  0) & 0xFF;
						count++;
					}
				}
				if (count > 0)
				{
					a = PixelUtils.clamp(a / count, 0, 255);
					r = PixelUtils.clamp(r / count, 0, 255);
					g = PixelUtils.clamp(g / count, 0, 255);
					b = PixelUtils.clamp(b / count, 0, 255);
					savePixels[y* width + x] = (a << 24) | (r << 16) | (g << 8) | (b << 0);					
				}
			}
		}
		raster.setDataElements(0, 0, width, height, savePixels);

		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);
	}
	
	public Object clone() throws CloneNotSupportedException
	{
		// Only amount and angle are carried over; the copy creates its own editor.
		return new MotionBlur(amount, angle);
	}
	
}
