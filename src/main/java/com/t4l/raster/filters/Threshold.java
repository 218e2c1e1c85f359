package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.ThresholdEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class Threshold extends ImageFilter {
	public static float DEFAULT_AMOUNT = 0.5f;
	float amount;

	transient ThresholdEditor editor;

	public Threshold() {
		this(DEFAULT_AMOUNT);
	}

	public Threshold(float amount) {
		this.amount = amount;
	}

	/**
	 * Returns the name of this ImageFilterResource
	 *
	 * @return A String that uniquely describes this type of filter
	 */
	public String getName() {
		return "fxThreshold";
	}

	/**
	 * Sets the threshold level, as a fraction of the full channel range
	 *
	 * @param amount A float value
	 */
	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	/**
	 * The preview ignores the magnification, since the threshold level does not depend on image
	 * size.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	public void filter(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		WritableRaster raster = bi.getRaster();
		int savePixels[];
		int arraySize;
		arraySize = width * height;
		savePixels = Closet.getIntArray(arraySize);
		raster.getDataElements(0, 0, width, height, savePixels);

		// The threshold maps amount onto the 0 to 255 channel range, so amount 0.5 gives 127 and a
		// channel of 128 becomes 255.
		int step = (int) (255 * amount);

		// Each colour channel is forced to 0 or 255 on its own, so the result can hold up to eight
		// colours.
		for (int i = 0; i < savePixels.length; i++) {
			int pixel = savePixels[i];
			int alpha = (pixel >> 24) & 0xff;
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = (pixel >> 0) & 0xff;

			// lossy method
			if (r > step)
				r = 255; else
				r = 0;
			if (g > step)
				g = 255; else
				g = 0;
			if (b > step)
				b = 255; else
				b = 0;

			// Alpha is carried through unchanged; only red, green and blue are thresholded.
			int rgb = alpha << 24 | r << 16 | g << 8 | b << 0;
			savePixels[i] = rgb;
		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);

		Closet.putIntArray(savePixels);
	}

	/**
	 * @return The editor to change the settings of this filter.
	 */
	public ImageFilterEditor getEditor() {
		// lazy instantiation
		if (editor == null) {
			editor = new ThresholdEditor(this);
		}
		return editor;
	}

	/**
	 * Sets the editor used to edit this filter.
	 *
	 * @param editor The editor
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof ThresholdEditor) {
			this.editor = (ThresholdEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new ThresholdEditor(this);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return new Threshold(amount);
	}
}
