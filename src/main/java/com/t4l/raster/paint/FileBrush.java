/*
 * Builds a brush from an image resource. The constructor reads the file only to record its size,
 * and getImage reloads it on every call, fills the target with the paint, then merges the two
 * pixel by pixel. A mask pixel that is not fully transparent and has a green channel below 255
 * replaces the brush pixel. Any other mask pixel leaves the fill color, with the mask's alpha
 * inverted.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.net.URL;

class FileBrush extends AbstractBrush {

	URL file;
	String name;
	boolean softness;
	double spacing = -1;
	int width = 100;
	int height = 100;

	protected FileBrush(URL file, String name, boolean softness, double spacing) {
		this.file = file;
		this.name = name;
		this.softness = softness;
		this.spacing = spacing;

		// If loading returns null, the size stays at the default 100x100.
		BufferedImage image = ImageUtilities.getBufferedImage(file);

		if (image != null) {
			width = image.getWidth();
			height = image.getHeight();
		}

		ImageUtilities.checkinImage(image);
	}

	public String getName() {
		return name;
	}

	public Dimension getDimension() {
		return new Dimension(width, height);
	}

	public boolean hasSoftness() {
		return softness;
	}

	public boolean has3D() {
		return false;
	}

	public BufferedImage getImage(BufferedImage brush, Paint fill) {
		// load from file
		BufferedImage image = ImageUtilities.getBufferedImage(file);

		if (brush == null) {
			brush = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		int w = brush.getWidth();
		int h = brush.getHeight();

		Graphics2D g = brush.createGraphics();
		// Clearing and then filling the whole image means every pixel holds the fill before the
		// mask is applied.
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, brush.getWidth(), brush.getHeight());
		g.setComposite(AlphaComposite.SrcOver);

		g.setPaint(fill);
		g.fillRect(0, 0, w, h);
		g.dispose();

		brushFilter(brush, image);

		return brush;
	}

	/**
	 * Like BasicBrush this is an overload. Example: spacing 10 and softness 0.5 give 10 + 5 * 0.01
	 * = 10.05.
	 */
	public double calculateSpacing(double softness) {
		if (spacing > 0) {
			return spacing + (spacing * softness) * .01d;
		} else {
			return super.calculateSpacing();
		}
	}

	private void brushFilter(BufferedImage brush, BufferedImage mask) {
		int width = brush.getWidth();
		int height = brush.getHeight();

		// scale mask to brush size if needed

		if (mask.getWidth() != width || mask.getHeight() != height) {
			BufferedImage t = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D tg = t.createGraphics();
			tg.drawImage(mask, 0, 0, width, height, null);
			tg.dispose();
			mask = t;
		}

		WritableRaster raster = brush.getRaster();
		// getDataElements returns the pixels as a separate array, so the results are written back
		// with setDataElements at the end.
		int[] brushPixels = (int[]) raster.getDataElements(0, 0, brush.getWidth(), brush.getHeight(), null);
		int[] maskPixels = ((DataBufferInt) mask.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < brushPixels.length; i++) {
			int pixel = brushPixels[i];
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = (pixel >> 0) & 0xff;

			int maskAlpha = (maskPixels[i] >> 24) & 0xff;
			int maskG = (maskPixels[i] >> 8) & 0xff;

			// Example: an opaque mask pixel with green 0x00 is copied unchanged, while a white
			// mask pixel at alpha 0x80 has green 255, so the brush keeps its fill color with alpha
			// 0x7F.
			if ((maskG != 255) && (maskAlpha != 0)) {
				// colored, visible mask pixels are copied as they are
				brushPixels[i] = maskPixels[i];
			} else {
				// brush color with the inverted mask alpha
				brushPixels[i] = ((0xff - maskAlpha) << 24) | r << 16 | g << 8 | b << 0;
			}
		}

		raster.setDataElements(0, 0, brush.getWidth(), brush.getHeight(), brushPixels);
	}
}
