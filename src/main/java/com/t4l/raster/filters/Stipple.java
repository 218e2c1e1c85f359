/*
 * Renders an image's tones with four texture tiles, loaded from the set chosen by pattern,
 * rescaled by scale and reduced to gray levels. Each pixel's luma selects white or one of the
 * tiles by brightness band, and the tile value at a position stepping through the tile becomes the
 * output. The output is either gray or, with preservecolor, the pixel's channels flattened onto
 * white. previewFilter runs the same path with scale multiplied by the magnification.
 */
package com.t4l.raster.filters;

import com.t4l.Closet;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.StippleEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.net.URL;

/**
 * Use stippled images to simulate grayscale
 */
public class Stipple extends ImageFilter {
	/**
	 * Any pattern value other than 1 or 2 falls back to the stipple set.
	 */
	public static int PATTERN_STIPPLE = 0;
	public static int PATTERN_SCRIBBLE = 1;
	public static int PATTERN_CROSSHATCH = 2;
	
	/**
	 * Indexes 0 to 3 serve the bands above 150, above 100, above 50, and 50 or below.
	 */
	private String[] stipplePatterns = {"stipple1.png", "stipple2.png",
										"stipple3.png", "stipple4.png"};
	private String[] scribblePatterns = {"scribble1.png", "scribble2.png",
										"scribble3.png", "scribble4.png"};
	private String[] crosshatchPatterns = {"crosshash1.png", "crosshash2.png",
										"crosshash3.png", "crosshash4.png"};

	static int DEFAULT_PATTERN = PATTERN_STIPPLE;
	static boolean DEFAULT_PRESERVECOLOR = false;

	int pattern;
	boolean preservecolor;
	/**
	 * Applied to every tile before use; clone does not copy it.
	 */
	float scale = 1;

	transient StippleEditor editor;
	public String getName() {return "fxStipple";}
	
	public Stipple() {
		this(DEFAULT_PATTERN, DEFAULT_PRESERVECOLOR);
	}

	public Stipple(int pattern, boolean preservecolor) {
		this.pattern = pattern;
		this.preservecolor = preservecolor;
	}
	public int getPattern() {
		return pattern;
	}
	public void setPattern(int pattern) {
		this.pattern = pattern;
	}
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public boolean isPreservecolor() {
		return preservecolor;
	}
	public void setPreservecolor(boolean preservecolor) {
		this.preservecolor = preservecolor;
	}	
	public void filter(BufferedImage bi) {
		String[] patterns;
		if (pattern == PATTERN_SCRIBBLE) {
			patterns = scribblePatterns;
		} else if (pattern == PATTERN_CROSSHATCH) {
			patterns = crosshatchPatterns;
		} else {
			patterns = stipplePatterns;
		}
		
		Class cls;
		// The Class lookup is cached in the static stippleClass; the same check repeats before
		// each of the four loads.
		if ((cls = stippleClass) == null) {
			try {
				cls = Class.forName("com.t4l.raster.filters.Stipple");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stippleClass = cls;
		}

		// The path has no leading slash, so it resolves relative to this class's package.
		URL src = cls.getResource(new StringBuffer("resources/stipples/").append(patterns[0]).toString());
		BufferedImage tile = scaleImage(ImageUtilities.createBufferedImage(src));
		
		// The first tile's size is used to index all four gray arrays.
		int twidth = tile.getWidth();
		int theight = tile.getHeight();
		int[] l1 = getGrayscale(tile);
		ImageUtilities.checkinImage(tile);
		
		Class cls1;
		if ((cls1 = stippleClass) == null) {
			try {
				cls1 = Class.forName("com.t4l.raster.filters.Stipple");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stippleClass = cls1;
		}
		
		src = cls1.getResource(new StringBuffer("resources/stipples/").append(patterns[1]).toString());
		tile = scaleImage(ImageUtilities.createBufferedImage(src));
		int[] l2 = getGrayscale(tile);
		ImageUtilities.checkinImage(tile);
		
		Class cls2;
		if ((cls2 = stippleClass) == null) {
			try {
				cls2 = Class.forName("com.t4l.raster.filters.Stipple");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stippleClass = cls2;
		}
		
		src = cls2.getResource(new StringBuffer("resources/stipples/").append(patterns[2]).toString());
		tile = scaleImage(ImageUtilities.createBufferedImage(src));
		int[] l3 = getGrayscale(tile);
		ImageUtilities.checkinImage(tile);
		
		Class cls3;
		if ((cls3 = stippleClass) == null) {
			try {
				cls3 = Class.forName("com.t4l.raster.filters.Stipple");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			stippleClass = cls3;
		}
		
		src = cls3.getResource(new StringBuffer("resources/stipples/").append(patterns[3]).toString());
		tile = scaleImage(ImageUtilities.createBufferedImage(src));
		int[] l4 = getGrayscale(tile);
		ImageUtilities.checkinImage(tile);
		
		int width = bi.getWidth();
		int height = bi.getHeight();

		WritableRaster raster = bi.getRaster();
		int arraySize = width*height;
		int savePixels[] = Closet.getIntArray(arraySize);
		// For the int-packed image this yields one ARGB int per pixel in row-major order, edited
		// in place and written back.
		raster.getDataElements(0,0,width,height,savePixels);
		int tx=0, ty=0;

		for (int y=0; y < height; y++) {
			for (int x=0; x < width; x++) {
				// Get grayscale value
				int i = y*width+x;
				int pixel = savePixels[i];
				int alpha = (pixel >> 24) & 0xff;
				int r = (pixel >> 16) & 0xff;
				int g = (pixel >> 8) & 0xff;
				int b = (pixel >> 0) & 0xff;
				// For example, pure red (255,0,0) gives (int)76.5 = 76, which falls in the 51..100
				// band and uses the third tile.
				int gray = (int)(0.30*r + 0.59*g + 0.11*b);
				
				// tx wraps at the tile width, so the tiles repeat across a row.
				if (tx >= twidth) tx = 0;
				
				int tval;
				if (gray > 200)
					tval = 255;
				else if (gray > 150)
					tval = l1[twidth*ty+tx];
				else if (gray > 100)
					tval = l2[twidth*ty+tx];
				else if (gray > 50)
					tval = l3[twidth*ty+tx];
				else
					tval = l4[twidth*ty+tx];
				tx++;
				
				int rgb;
				if (preservecolor) {
					r *= tval/255;
					g *= tval/255;
					b *= tval/255;
					rgb = (alpha << 24) | (r << 16) | (g << 8) | (b << 0);
				} else {
					// The source alpha is kept, and the tile level goes into all three channels.
					rgb = (alpha << 24) | (tval << 16) | (tval << 8) | (tval << 0);
				}
				savePixels[i] = rgb;
			}
			// ty advances once per row and wraps at the tile height, resetting tx with it.
			ty++;
			if (ty >= theight) {
				ty = 0;
				tx = 0;
			}
		}
		
		raster.setDataElements(0,0,bi.getWidth(),bi.getHeight(),savePixels);
		// All five arrays came from Closet, so they go back once the pixels are written.
		Closet.putIntArray(savePixels);
		Closet.putIntArray(l1);
		Closet.putIntArray(l2);
		Closet.putIntArray(l3);
		Closet.putIntArray(l4);
		
		// Composite the result onto a white background
		if (preservecolor) {
			// Drawing the result over white and copying it back turns any transparency into white.
			BufferedImage flattened = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = flattened.createGraphics();
			g2.setColor(Color.white);
			g2.fillRect(0, 0, width, height);
			g2.drawImage(bi, 0, 0, null);
			g2.dispose();

			g2 = bi.createGraphics();
			g2.drawImage(flattened, 0, 0, null);
			g2.dispose();
			
			ImageUtilities.checkinImage(flattened);
		}
	}
	/**
	 * Returns the same image when scale is 1, otherwise a new bilinear copy; scale 2 turns a
	 * 32-pixel tile into 64 pixels.
	 */
	private BufferedImage scaleImage(BufferedImage bi) {
		if (scale != 1.0f) {
			AffineTransform tx = new AffineTransform();
			tx.scale(scale, scale);
			AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
			bi = op.filter(bi, null);
		}
		return bi;
	}
	/**
	 * Produces luma values 0..255, one per pixel, ignoring alpha; the array comes from Closet and
	 * must be returned by the caller.
	 */
	private int[] getGrayscale(BufferedImage bi) {
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		WritableRaster raster = bi.getRaster();
		int arraySize = width*height;
		int pixels[] = Closet.getIntArray(arraySize);
		raster.getDataElements(0,0,width,height,pixels);
		
		for (int i=0; i < pixels.length; i++) {
			int pixel = pixels[i];
			int r = (pixel >> 16) & 0xff;
			int v = (pixel >> 8) & 0xff;
			int b = (pixel >> 0) & 0xff;
			
			int gray = (int)(0.30*r + 0.59*v + 0.11*b);
			pixels[i] = gray;
		}
		return pixels;
	}

	public Object clone() throws CloneNotSupportedException {
		return new Stipple(pattern, preservecolor);
	}
	// GUI STUFF
	public ImageFilterEditor getEditor() {
		if (editor == null) {
			editor = new StippleEditor(this);
		}
		return editor;
	}
	public void setEditor(ImageFilterEditor editor) {
		if (editor instanceof StippleEditor) {
			this.editor = (StippleEditor) editor;
			editor.setImageFilter(this);
		} else {
			editor = new StippleEditor(this);
		}
	}
	/**
	 * Under syncLock, multiplies scale by magnification for this run, then sets it to 1.0
	 * regardless of its earlier value.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double  magnification) {
		synchronized(syncLock) {
			this.setScale((float) (this.getScale() * magnification));
			this.filter(preview);
			this.setScale(1.0f);
		}
		return true;
	}
	static Class stippleClass;
}
