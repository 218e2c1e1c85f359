/*
 * Crops a canvas to a rectangle, crops one image to a rectangle, or trims an image to the box of
 * its non-zero pixels, with the mode fixed by the constructor used. A canvas crop resizes the
 * canvas, drops children whose bounds miss the rectangle, runs a nested image crop on each
 * surviving image and shifts every kept child so the rectangle's corner becomes the origin. An
 * image crop repaints the image into a new buffer inside run. A trim scans the pixel array inside
 * run, then hands the result to the Swing event thread through AssignImageRunnable and queues a
 * RepaintRunnable behind it.
 */
package com.t4l.visual.job;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;
import com.t4l.job.RenderJob;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.SwingUtilities;

/**
 * A job that either crops an entire visual canvas, crops a single image, or trims an
 * image down to its non-transparent pixels
 * 
 */
public class CropJob implements RenderJob {

	protected static final int CROP_ENTIRE_CANVAS = 1;
	protected static final int CROP_IMAGE = 2;
	protected static final int TRIM_IMAGE = 3;

	/**
	 * Mode chosen by the constructor: vc is set only for canvas crops, vi only for image crops and
	 * trims, and size stays null for trims.
	 */
	final int type;
	VisualCanvas vc;
	Rectangle size;
	VisualImage vi;

	/**
	 * @param vc -
	 *            the canvas
	 * @param size -
	 *            a rect
	 */
	public CropJob(VisualCanvas vc, Rectangle size) {
		this.type = CROP_ENTIRE_CANVAS;
		this.vc = vc;
		// Cloned so later changes to the caller's rectangle don't alter the crop.
		this.size = (Rectangle) size.clone();
	}

	/**
	 * @param vi -
	 *            the image to crop
	 * @param size -
	 *            the crop rect
	 */
	public CropJob(VisualImage vi, Rectangle size) {
		this.type = CROP_IMAGE;
		this.vi = vi;
		this.size = (Rectangle) size.clone();
	}

	/**
	 * @param vi -
	 *            the visual image
	 */
	public CropJob(VisualImage vi) {
		this.type = TRIM_IMAGE;
		this.vi = vi;
	}

	/**
	 * @see com.t4l.job.RenderJob#getPriority()
	 */
	public int getPriority() {
		return 100;
	}

	/**
	 * @see com.t4l.job.RenderJob#getComponent()
	 */
	public VisualComponent getComponent() {
		// Canvas jobs report the canvas; both image modes report the image.
		if (vc != null) {
			return vc;
		}
		return vi;
	}

	/**
	 * @see com.t4l.job.Job#run()
	 */
	public void run() {
		long time = System.currentTimeMillis(), realTime = time;
		if (type == CROP_ENTIRE_CANVAS) {
			int ctr = 0;
			vc.setWidth(size.width);
			vc.setHeight(size.height);
			// The index advances only when a child is kept, because remove shifts the next child
			// into slot ctr.
			while (ctr < vc.getRealChildCount()) {
				VisualMember m = (VisualMember) vc.getChildAt(ctr);
				Rectangle2D r = m.getBounds();
				if (!r.intersects(size)) {
					vc.remove(m);
					continue;
				}
				if (m instanceof VisualImage) {
					// Runs the nested crop synchronously in canvas coordinates, before the
					// translate below moves the image.
					CropJob imageJob = new CropJob((VisualImage) m, size);
					imageJob.run();
				}
				m.translate(-size.x, -size.y);
				ctr++;
			}
		}

		else if (type == CROP_IMAGE) {
			Rectangle2D r = vi.getBounds();
			Rectangle r2 = MiscAWT.round(r);
			// When the rectangle misses the image, the intersection has a negative width or
			// height. The two checks below flip it to a positive size, e.g. height -5 at y 10
			// becomes height 5 at y 5.
			Rectangle r3 = size.intersection(r2);
			if (r3.height < 0) {
				r3 = new Rectangle(r3.x, r3.y + r3.height, r3.width, -r3.height);
			}
			if (r3.width < 0) {
				r3 = new Rectangle(r3.x + r3.width, r3.y, -r3.width, r3.height);
			}
			// Remembered so the original is cached again after the image is replaced or left as
			// is.
			boolean wasCached = vi.isOriginalCached();
			BufferedImage bi = vi.getBufferedImage();
			if (OSTricks.usingTiger) {
				ImageUtilities.prepImageForTiger(bi);
			}
			// The buffer already matches the crop size, so only the cache state is restored and no
			// repaint is requested.
			if (bi.getWidth() == r3.width && bi.getHeight() == r3.height) {
				if (wasCached) {
					vi.cacheOriginal();
				}
				return;
			}
			BufferedImage newImage = ImageUtilities
					.checkoutImage(r3.width, r3.height, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = newImage.createGraphics();
			// Translating by the crop corner makes the image's own painting land with r3's
			// top-left at pixel 0,0 of the new buffer.
			g.translate(-r3.x, -r3.y);
			vi.paint(g, false);
			g.dispose();

			vi.setBufferedImage(newImage);
			vi.setBounds(r3);
			vi.resampleCachedPreview(true);
			if (wasCached) {
				vi.cacheOriginal();
			}
			Repaintable repaintable = vi.getRepaintable();
			if (repaintable != null) {
				repaintable.repaint(vi);
			}
		}

		else if (type == TRIM_IMAGE) {
			if (Debugger.getMask(Debugger.ENLARGE_AND_CROP_MASK)) {
				return;
			}
			boolean wasCached = vi.isOriginalCached();
			BufferedImage bi = vi.getBufferedImage();
			if (OSTricks.usingTiger) {
				ImageUtilities.prepImageForTiger(bi);
			}
			int w = bi.getWidth(), h = bi.getHeight();
			// An image of 1x1 or smaller is left untouched and only repainted.
			if (w > 1 || h > 1) {

				// Determine the dimensions of a new image to include all
				// non-transparent pixels

				WritableRaster raster = bi.getRaster();
				int arraySize = w * h;
				// Pooled array from Closet, handed back after the scan; any non-zero int counts as
				// a visible pixel.
				int[] pixels = Closet.getIntArray(arraySize);
				raster.getDataElements(0, 0, w, h, pixels);
				int newX = 0, newY = 0, newW = w, newH = h;
				boolean dirty = false;
				int x = 0, y = 0, row = 0;
				// Top scan: setting x to w and y to h breaks out of both loops, so afterwards
				// dirty is true only if some row had a non-zero pixel, and newY is that first row.
				for (y = 0; y < h; y++) {
					row = y * w;
					dirty = false;
					for (x = 0; x < w; x++) {
						if (pixels[row + x] != 0) {
							dirty = true;
							x = w;
						}
					}
					if (dirty) {
						newY = y;
						y = h;
					}
				}
				if (dirty) {
					for (y = h - 1; y >= newY; y--) {
						row = y * w;
						dirty = false;
						for (x = 0; x < w; x++) {
							if (pixels[row + x] != 0) {
								dirty = true;
								x = w;
							}
						}
						if (dirty) {
							// E.g. h 10 with content in rows 2 to 6: newY is 2, the bottom hit is
							// at y 6, so newH is 5.
							newH = y - newY + 1;
							y = newY;
						}
					}
					if (newY + newH > h) {
						newH--;
					}
					// The left and right scans only look at rows newY to newY+newH-1; setting y to
					// h+1 breaks the inner loop.
					for (x = 0; x < w; x++) {
						dirty = false;
						for (y = newY; y < newY + newH; y++) {
							if (pixels[y * w + x] != 0) {
								dirty = true;
								y = h + 1;
							}
						}
						if (dirty) {
							newX = x;
							x = w;
						}
					}
					for (x = w - 1; x >= newX; x--) {
						dirty = false;
						for (y = newY; y < newY + newH; y++) {
							if (pixels[y * w + x] != 0) {
								dirty = true;
								y = h + 1;
							}
						}
						if (dirty) {
							newW = x - newX;
							x = newX;
						}
					}
					// Traced: content in columns 3 to 7 of a 20-wide image gives newX 3 and newW
					// 7-3=4, then min(17, 6) = 6, so the copy covers columns 3 to 8, clamped to
					// the image's right edge.
					newW = Math.min(w - newX, newW + 2);
					if (newX != 0 || newY != 0 || newH != h || newW != w) {
						BufferedImage bi2 = ImageUtilities.createBufferedImage(newW, newH,
								BufferedImage.TYPE_INT_ARGB, true);
						int[] newPixels = Closet.getIntArray(newW * newH);
						// Copies each kept row from the w-wide source into the newW-wide
						// destination.
						for (y = newY; y < newY + newH; y++) {
							System.arraycopy(pixels, y * w + newX, newPixels, (y - newY) * newW,
									newW);
						}
						bi2.getRaster().setDataElements(0, 0, newW, newH, newPixels);
						Closet.putIntArray(newPixels);
						Rectangle2D r = vi.getBounds(false);
						// The new bounds move by the trimmed offset, rounded to the nearest
						// integer by adding .5 and truncating.
						Rectangle r2 = new Rectangle((int) (r.getX() + newX + .5), (int) (r
								.getY()
								+ newY + .5), newW, newH);
						Runnable assignImage = new AssignImageRunnable(vi, bi2, r2, wasCached);
						// The new image and bounds are installed later on the Swing event thread;
						// in the unchanged case below, only the preview and cache are refreshed
						// there.
						SwingUtilities.invokeLater(assignImage);
					} else {
						Runnable assignImage = new AssignImageRunnable(vi, wasCached);
						SwingUtilities.invokeLater(assignImage);
					}
				} else { // everything is transparent
					// A fully transparent image is replaced at once with a 1x1 buffer at the
					// origin.
					BufferedImage bi2 = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
					vi.setBufferedImage(bi2);
					vi.setBounds(new Rectangle(0, 0, 1, 1));
					Runnable assignImage = new AssignImageRunnable(vi, wasCached);
					SwingUtilities.invokeLater(assignImage);
				}

				Closet.putIntArray(pixels);

			}
			Repaintable repaintable = vi.getRepaintable();
			if (repaintable != null) {
				repaintable.repaint(vi);
				// Repaints now and again after the queued AssignImageRunnable, since invokeLater
				// runs tasks in the order they were posted.
				SwingUtilities.invokeLater(new RepaintRunnable(repaintable, vi));
			}

		}

		realTime = System.currentTimeMillis() - realTime;

	}

	/**
	 * Deferred repaint of one object through a Repaintable.
	 */
	class RepaintRunnable implements Runnable {
		Repaintable r;
		Object obj;

		/**
		 * @param repaintable -
		 *            the target to repaint
		 * @param obj -
		 *            the object passed to the repaint call
		 */
		public RepaintRunnable(Repaintable repaintable, Object obj) {
			this.obj = obj;
			this.r = repaintable;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			r.repaint(obj);
		}
	}

	/**
	 * Installs a trimmed image on the event thread; without a buffer it only resamples the preview
	 * and restores the original cache.
	 */
	class AssignImageRunnable implements Runnable {

		VisualImage vi;
		BufferedImage bi;
		Rectangle r;
		boolean cache;

		public AssignImageRunnable(VisualImage vi, BufferedImage bi, Rectangle r, boolean cache) {
			this.vi = vi;
			this.bi = bi;
			this.r = r;
			this.cache = cache;
		}

		public AssignImageRunnable(VisualImage vi, boolean cache) {
			this.vi = vi;
			this.cache = cache;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			if (bi == null) {
				vi.resampleCachedPreview(true);
				if (cache) {
					vi.cacheOriginal();
				}
			} else {
				vi.setBufferedImage(bi);
				vi.setBounds(r);
				vi.resampleCachedPreview(true);
				if (cache) {
					vi.cacheOriginal();
				}
			}
		}
	}
}
