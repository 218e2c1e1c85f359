package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SwirlEditor;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * The Swirl Class describes a filter that can be applied to a BufferedImage. Refer to the javadoc
 * for the base class ImageFilter for more information on implementing custom ImageFilters.
 *
 */

public class Swirl extends ImageFilter {
  public static float DEFAULT_TARGETLOCX = 0.5f, DEFAULT_TARGETLOCY = 0.5f, DEFAULT_DIAMETER = 0.5f, DEFAULT_ANGLE = 0.75f;
  float locx, locy, diameter, angle;
  transient SwirlEditor editor;

  /**
   * Returns the name key of this filter
   */
  public String getName() {
		return "fxSwirl";
  }



  public Swirl() {
		this(DEFAULT_TARGETLOCX, DEFAULT_TARGETLOCY, DEFAULT_DIAMETER, DEFAULT_ANGLE);
  }

  public Swirl(float locx, float locy, float diameter, float angle) {
		this.locx = locx;
		this.locy = locy;
		this.diameter = diameter;
		this.angle = angle;
  }

  public float getAngle() {
		return angle;
  }

  /**
   * Sets the angle of rotation
   */
  public void setAngle(float angle) {
		this.angle = angle;
  }

  public float getDiameter() {
		return diameter;
  }

  /**
   * Sets the diameter of the 'whirlpool'
   */
  public void setDiameter(float diameter) {
		this.diameter = diameter;
  }

  public float getLocx() {
		return locx;
  }

  /**
   * Sets the x location of the 'whirlpool' (as a fraction of the image).
   */
  public void setLocx(float locx) {
		this.locx = locx;
  }

  public float getLocy() {
		return locy;
  }

  /**
   * Sets the y location of the 'whirlpool' (as a fraction of the image).
   */
  public void setLocy(float locy) {
		this.locy = locy;
  }

	public ImageFilterEditor getEditor() {
		// lazy instantiation
		if (editor == null) {
			editor = new SwirlEditor(this);
		}
		return editor;
	}

	/**
	 * Sets the editor used to edit this filter.
	 *
	 * @param editor The editor
	 */
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof SwirlEditor) {
			this.editor = (SwirlEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new SwirlEditor(this);
		}
	}

  public void filter(BufferedImage bi) {
		// arg, very inefficient unpacking and repacking
		// we should try to get a reference to the underlying array

		int width = bi.getWidth();
		int height = bi.getHeight();
		// The swirl centre is the fractional location scaled to pixels, so locx 0.5 on a 200 pixel
		// wide image gives x = 100.
		Point targetLoc = new Point((int) (width * locx), (int) (height * locy));
		float fdiameter = Math.min(width, height) * diameter;
		// An angle of 0.5 gives no rotation; 0.75 gives -PI/2, and 0 or 1 give a full turn one way
		// or the other.
		float fangle = -(float) ((angle - 0.5f) * Math.PI * 2);

		WritableRaster raster = bi.getRaster();
		int savePixels[];
		int arraySize;
		arraySize = width * height;
		savePixels = Closet.getIntArray(arraySize);
		// The raster is read as one packed int per pixel, in rows of width elements.
		raster.getDataElements(0, 0, width, height, savePixels);

		// The untouched copy is sampled from so that pixels already written in this pass are never
		// read back as sources.
		int pixels[] = Closet.getIntArray(savePixels.length);
		System.arraycopy(savePixels, 0, pixels, 0, savePixels.length);

		int startx;
		int starty;
		int endx;
		int endy;

		float circum = fdiameter / 2;
		startx = (int) (targetLoc.x - circum);
		starty = (int) (targetLoc.y - circum);
		endx = (int) (startx + fdiameter);
		endy = (int) (starty + fdiameter);

		// The bounding square of the swirl is clipped to the image so the loops never index
		// outside a row or column.
		if (startx < 0) {
			startx = 0;
		}
		if (starty < 0) {
			starty = 0;
		}
		if (endx > width) {
			endx = width;
		}
		if (endy > height) {
			endy = height;
		}

		float radius = fdiameter * 0.5f;
		float radius2 = (float) Math.pow(radius, 2);
		int px, py;
		for (py = starty; py < endy; py++) {
			for (px = startx; px < endx; px++) {
				int nx, ny;
				// squared distance from the centre of the swirl
				float distance = (float) (Math.pow(px - targetLoc.x, 2) + Math.pow(py - targetLoc.y, 2));
				if (distance > radius2) {
					nx = px;
					ny = py;
				} else {
					distance = (float) Math.sqrt(distance);
					float theta = (float) Math.atan2(py - targetLoc.y, px - targetLoc.x);
					// The twist is greatest at the centre and falls linearly to zero at the rim,
					// so the swirl joins the untouched image without a seam.
					float swirlAngle = theta + fangle * (radius - distance) / radius;
					nx = (int) (targetLoc.x + distance * (float) Math.cos(swirlAngle));
					ny = (int) (targetLoc.y + distance * (float) Math.sin(swirlAngle));
				}
				int newpixel = width * ny + nx;
				// A rotated source can fall outside the image; clamping the flat index keeps the
				// read in bounds but can wrap a point past one edge to the next row.
				if (newpixel < 0) {
					newpixel = 0;
				}
				if (newpixel >= pixels.length) {
					newpixel = pixels.length - 1;
				}
				savePixels[py * width + px] = pixels[newpixel];
			}

		}

		raster.setDataElements(0, 0, bi.getWidth(), bi.getHeight(), savePixels);

		// Both arrays go back to the Closet pool once the raster has its data.
		Closet.putIntArray(savePixels);
		Closet.putIntArray(pixels);
  }

  /**
   * Only the settings are copied; the new filter gets its own editor on demand.
   */
  public Object clone() throws CloneNotSupportedException {
		return new Swirl(locx, locy, diameter, angle);
  }



}
