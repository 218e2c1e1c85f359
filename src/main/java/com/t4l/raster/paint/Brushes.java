/*
 * Builds a lazily filled, process-wide table of the built-in VisualBrush instances, loaded from
 * resources next to this class and keyed by what each brush's getName returns. It also offers a
 * helper that turns an image into an inverted-alpha mask. initialize fills the table on first use,
 * and later calls return at once. getBrushes calls initialize first, so callers never receive a
 * null table.
 */
package com.t4l.raster.paint;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Hashtable;

public class Brushes {
	/**
	 * Null until initialize runs; as a Hashtable, each single get or put is synchronized.
	 */
	static Hashtable hash;
	/**
	 * Key of the default brush in the table; initialize assigns the same value again after
	 * loading.
	 */
	public static String DEFAULT_BRUSH = "a.00round3d.snippet";
	public static float DEFAULT_SOFTNESS = 0.02f;

	public static void initialize() {
		// The table is built only once; every later call finds it non-null and skips the loading.
		if (hash == null) {
			hash = new Hashtable();

			VisualBrush vb;

			// Resolves this class by name once for resource lookup and rethrows a
			// ClassNotFoundException as NoClassDefFoundError. Once brushesClass is set, each later
			// check in this method is skipped.
			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			// Class.getResource resolves the path relative to this package and returns null when
			// the resource is absent.
			vb = new VisualBrush(brushesClass.getResource("resources/00bubbles3d.snippet"), "k.00bubbles3d.snippet", false, true, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00flat3d.snippet"), "c.00flat3d.snippet", true, true, VisualBrush.SOFTNESS_MAX_RADIAL, .05, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00round3d.snippet"), "a.00round3d.snippet", true, true, VisualBrush.SOFTNESS_RADIAL, .1, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00slantl3d.snippet"), "e.00slantl3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00slantr3d.snippet"), "f.00slantr3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .07, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00square3d.snippet"), "b.00square3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, .05, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00triangle3d.snippet"), "g.00triangle3d.snippet", true, true, VisualBrush.SOFTNESS_DIAMOND, -1, .01);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/00vert3d.snippet"), "d.00vert3d.snippet", true, true, VisualBrush.SOFTNESS_MAX_RADIAL, .05, -1);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/star.snippet"), "h.star.snippet", true, false, VisualBrush.SOFTNESS_RADIAL);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/star_6.snippet"), "i.star_6", true, false, VisualBrush.SOFTNESS_RADIAL);
			hash.put(vb.getName(), vb);

			if (brushesClass == null) {
				try {
					brushesClass = Class.forName("com.t4l.raster.paint.Brushes");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
			}

			vb = new VisualBrush(brushesClass.getResource("resources/starburst.snippet"), "j.starburst", true, false, VisualBrush.SOFTNESS_RADIAL);
			hash.put(vb.getName(), vb);

			DEFAULT_BRUSH = "a.00round3d.snippet";
		}
	}

	public static Hashtable getBrushes() {
		initialize();

		return hash; // VisualBrush values keyed by name
	}

	/**
	 * Produces an image with all color bits zero and the inverse of b's alpha. Example: a source
	 * alpha of 0x40 gives 0xBF, and a fully transparent pixel becomes opaque black.
	 */
	public static BufferedImage makeMask(BufferedImage b) {
		BufferedImage ret = ImageUtilities.checkoutImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
		// Both rasters are read as int arrays, so b must use an int-packed type such as
		// TYPE_INT_ARGB, or the DataBufferInt cast throws ClassCastException.
		int[] bPixels = ((DataBufferInt) b.getRaster().getDataBuffer()).getData();
		int[] retPixels = ((DataBufferInt) ret.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < bPixels.length; i++) {
			// Shifting by 24 and masking with 0xff yields the alpha byte as 0 to 255 despite sign
			// extension.
			int alpha = (bPixels[i] >> 24) & 0xff;

			// invert the alpha channel
			retPixels[i] = ((0xff - alpha) << 24);
		}

		return ret;
	}

	/**
	 * Class object used for resource lookup, set during the first initialize.
	 */
	static Class brushesClass;
}
