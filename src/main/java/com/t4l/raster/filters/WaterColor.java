package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.WaterColorEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Generate a watercolor effect.
 *
 */
public class WaterColor extends ImageFilter {
	public static float DEFAULT_AMOUNT = 0.5f;
	float amount;
	transient WaterColorEditor editor;
	transient Scatter scatter;
	transient Blur blur;
	transient Sharpen sharpen;

	/**
	 * Returns the name key of this filter
	 */
	public String getName() {
		return "fxWaterColor";
	}

	/**
	 * @return The editor to change the settings of this filter.
	 */
	public ImageFilterEditor getEditor() {
		// lazy instantiation
		if (editor == null) {
			editor = new WaterColorEditor(this);
		}
		return editor;
	}

	/**
	 * Sets the editor to edit this filter.
	 * @param editor the editor
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof WaterColorEditor) {
			this.editor = (WaterColorEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new WaterColorEditor(this);
		}
	}

	public WaterColor() {
		this(DEFAULT_AMOUNT);
	}

	public WaterColor(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	/**
	 * Scatter uses the user amount, then fixed light blur and sharpen passes soften and re-edge
	 * the result; the three run in place on bi in this order.
	 */
	public void filter(BufferedImage bi) {
		// The helper filters are created once and reused, and are transient so they are rebuilt
		// after loading.
		if (scatter == null) {
			scatter = new Scatter();
		}
		scatter.setAmount(amount);
		scatter.filter(bi);

		if (blur == null) {
			blur = new Blur();
		}
		blur.setAmount(.1f);
		blur.filter(bi);

		if (sharpen == null) {
			sharpen = new Sharpen();
		}
		sharpen.setAmount((float) 0.05f);
		sharpen.filter(bi);
	}

	public Object clone() throws CloneNotSupportedException {
		return new WaterColor(amount);
	}

	// ==================================================
	// ==        CUSTOM SAVE AND LOAD METHODS          ==
	// ==================================================

	public String toString() {
		return new StringBuffer().append("name=").append(getName()).append(" amount=").append(amount).toString();
	}

	/**
	 * The text is read as a key-value table of the form written by toString; a missing or
	 * malformed amount leaves the current amount unchanged.
	 */
	public void fromString(String string) {
		try {
			Hashtable hash = MiscIO.readTable(string);
			this.amount = Float.parseFloat((String) hash.get("amount"));
		} catch (NumberFormatException e) {
			// just ignore the settings and keep the current amount
		}
	}
}
