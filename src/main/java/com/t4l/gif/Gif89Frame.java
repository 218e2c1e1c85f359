/*
 * Holds one GIF89 image frame as color-table indices, with its position, size, interlace flag,
 * color table and graphic control extension. A frame is built either by reading an image
 * descriptor and its pixels from a stream or by converting an AWT Image, reducing its colors to a
 * new table when none is given. encode writes the control extension, image descriptor, optional
 * local table, encoded pixels and comment; it reuses the global table when the local one matches
 * it or is a subset, remapping indices as needed. render paints the frame, or its disposal, into
 * an ARGB canvas array that spans the whole GIF.
 */
package com.t4l.gif;

import com.t4l.Closet;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.DiffusionFilter;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/*******************************************************************************
 * A single image frame of a GIF89 file: its position and size, a graphic control extension (delay, disposal and transparency), a color table and the
 * color-indexed pixels.
 ******************************************************************************/
public class Gif89Frame {
	/**
	 * Comment text written after the frame's image data.
	 */
	public String comments;
	private GifColorTable localTable;
	Gif89GraphicControlExtension controls;
	/**
	 * One color-table index per pixel.
	 */
	protected byte[] ciPixels;

	/**
	 * Hands the index array back to Closet when the frame is collected.
	 */
	protected void finalize() {
		Closet.putByteArray(ciPixels);
	}

	/**
	 * Stay -1 until a constructor, setImageData or useImage sets them.
	 */
	int theWidth = -1;
	int theHeight = -1;
	private Point thePosition = new Point(0, 0);
	private boolean isInterlaced;

	public void setPosition(Point p) {
		thePosition = new Point(p);
	}

	/**
	 * Copies into the given point, or into a new one when it is null, so callers can reuse a
	 * Point.
	 */
	public Point getPosition(Point p) {
		if (p == null)
			p = new Point();
		p.x = thePosition.x;
		p.y = thePosition.y;
		return p;
	}

	public Point getPosition() {
		Point p = new Point();
		p.x = thePosition.x;
		p.y = thePosition.y;
		return p;
	}

	public void setInterlaced(boolean b) {
		isInterlaced = b;
	}

	public void setWaitForUser(boolean b) {
		controls.waitForInput = b;
	}

	public boolean getWaitForUser() {
		return controls.waitForInput;
	}

	public void setDelay(int interval) {
		controls.csecsDelay = interval;
	}

	public int getDelay() {
		return controls.csecsDelay;
	}

	public void setDisposalMode(int code) {
		controls.disposalCode = code;
	}

	public int getDisposalMode() {
		return controls.disposalCode;
	}

	/**
	 * The stream must be positioned at the image separator. The nine bytes that follow are left,
	 * top, width and height as little-endian pairs, then a packed byte; for example, 0x10 then
	 * 0x01 gives 16 + 1*256 = 272.
	 */
	public Gif89Frame(InputStream in, Gif89GraphicControlExtension gce, GifColorTable globalTable) throws Exception {
		controls = new Gif89GraphicControlExtension(gce);
		int b = in.read();
		if (b != 0x2C) { // frame separator
			throw new Exception("Unrecognizable Image Descriptor");
		}
		int[] array = new int[9];
		Gif.extractArray(array, in, array.length);
		thePosition.x = array[0] + array[1] * 256;
		thePosition.y = array[2] + array[3] * 256;
		theWidth = array[4] + array[5] * 256;
		theHeight = array[6] + array[7] * 256;
		int packedFields = array[8];
		// Bit 6 is the interlace flag and bit 7 the local-table flag; the low three bits give the
		// table size, so 7 gives 2^(7+1) = 256 entries.
		isInterlaced = ((packedFields >> 6 & 1) == 1);
		boolean useLocalTable = ((packedFields >> 7 & 1) == 1);
		if (useLocalTable) {
			int colorTableSize = Gif.pow(2, (packedFields & 7) + 1);
			setLocalColorTable(new GifColorTable(in, colorTableSize));
		} else
			setLocalColorTable(globalTable);
		// The product is taken in long so that an oversized frame is rejected before the int
		// multiply below can overflow; 65535 * 65535 is about 4.29e9, above Integer.MAX_VALUE.
		if ((long) theWidth * (long) theHeight > Integer.MAX_VALUE)
			throw new Exception("Unsupported Image Dimensions");
		GifPixelsDecoder decoder = new GifPixelsDecoder(theWidth, theHeight, isInterlaced, 3);
		// pixels
		ciPixels = new byte[theWidth * theHeight];
		decoder.decode(in, ciPixels);
	}

	/**
	 * The array is stored as given rather than copied, so the caller must not change it
	 * afterwards.
	 */
	public void setImageData(byte[] pixels, int w, int h, int x, int y) {
		synchronized (this) {
			theWidth = w;
			theHeight = h;
			thePosition.x = x;
			thePosition.y = y;
			ciPixels = pixels;
		}
	}

	/**
	 * With no table given, colors are reduced from the image: ARGB sources are reduced to 255
	 * colors and the model is requested with true, other sources to 256 colors with false.
	 * controls is still null when setLocalColorTable runs here, so no transparent index from
	 * controls is applied to the table.
	 */
	public Gif89Frame(Image img, GifColorTable table, boolean dither) throws Exception {
		if (table == null) {
			ColorReducer reducer = new ColorReducer(img);
			if (img instanceof BufferedImage && ((BufferedImage) img).getType() == BufferedImage.TYPE_INT_ARGB) {
				reducer.reduceTo(255);
				table = new GifColorTable(reducer.getIndexColorModel(true));
			} else {
				reducer.reduceTo(256);
				table = new GifColorTable(reducer.getIndexColorModel(false));
			}
		}
		setLocalColorTable(table);
		useImage(img, dither, table);
		controls = new Gif89GraphicControlExtension();
	}

	public void setLocalColorTable(GifColorTable table) throws Exception {
		if (table == null)
			throw new Exception("Gif89Frame's must have a color table to process data.  This color "
					+ "table is used to process images, but will not be encoded if it is a subset of the Global Color "
					+ " Table.");
		localTable = new GifColorTable(table);
		// controls is null while the image constructor runs, and set when the stream constructor
		// runs.
		if (controls != null)
			localTable.setTransparent(controls.getTransparentIndex());
	}

	/**
	 * Evaluated once from the os.name property when the class loads.
	 */
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	public GifColorTable getLocalColorTable() {
		return localTable;
	}

	/**
	 * A null table falls back to the local table. TYPE_INT_RGB images, and TYPE_INT_ARGB images on
	 * a Mac, are drawn onto an indexed image that uses the table and then passed back through this
	 * method. An indexed image whose model equals the table's is taken as it is; every other case
	 * falls through to PixelGrabber.
	 */
	public void useImage(Image img, boolean dither, GifColorTable table) throws Exception {
		if (table == null)
			table = localTable;
		if (img instanceof BufferedImage) {
			BufferedImage bi = (BufferedImage) img;
			theWidth = bi.getWidth();
			theHeight = bi.getHeight();
			if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
				if (usingMac) {
					// The indexed image is first filled with the transparent index, so areas that
					// the drawing leaves untouched stay transparent.
					BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, table.getIndexColorModel());
					if (table.getTransparent() != -1) {
						byte[] b = Closet.getByteArray(bi.getWidth() * bi.getHeight());
						Arrays.fill(b, (byte) table.getTransparent());
						bi2.getRaster().setDataElements(0, 0, bi.getWidth(), bi.getHeight(), b);
						Closet.putByteArray(b);
					}
					Graphics2D g = bi2.createGraphics();
					g.setRenderingHints(VisualComponent.qualityHints);
					g.drawImage(bi, 0, 0, null);
					g.dispose();
					useImage(bi2, dither, table);
					return;
				}
				// Pixels with alpha below 128 become the transparent index when the table has one;
				// for example, 0x7F00FF00 has alpha 127 and becomes transparent. All other pixels
				// are mapped to the table through the diffusion filter, in row order.
				int[] buffer = Closet.getIntArray(theWidth * theHeight);
				buffer = (int[]) bi.getRaster().getDataElements(0, 0, theWidth, theHeight, buffer);
				DiffusionFilter filter = new DiffusionFilter(table.getIndexColorModel(), 2, dither);
				ciPixels = new byte[theWidth * theHeight];
				byte transparentByte = (byte) (0xff & table.getTransparent());
				boolean canUseTransparency = table.getTransparent() != -1;
				for (int index = 0; index < buffer.length; index++) {
					int pixel = buffer[index];
					int alpha = 0xff & (pixel >> 24);
					if (alpha < 128 && canUseTransparency)
						ciPixels[index] = transparentByte;
					else
						ciPixels[index] = (byte) filter.diffuse(buffer[index]);
				}
				Closet.putIntArray(buffer);
				return;
			} else if (bi.getType() == BufferedImage.TYPE_INT_RGB) {
				BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, table.getIndexColorModel());
				Graphics2D g = bi2.createGraphics();
				g.setRenderingHints(VisualComponent.qualityHints);
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				useImage(bi2, dither, table);
				return;
			} else if (bi.getType() == BufferedImage.TYPE_BYTE_INDEXED) {
				IndexColorModel icm = (IndexColorModel) bi.getColorModel();
				if (icm.equals(table.getIndexColorModel())) { // is exactly the same
					// This pooled array becomes ciPixels and is not returned to Closet here;
					// finalize returns it later.
					byte[] b = Closet.getByteArray(bi.getWidth() * bi.getHeight());
					bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), b);
					bi.flush();
					ciPixels = b;
					return;
				}
			}
		}

		// Fallback for other image types and for indexed images with a different model. forceRGB
		// set to true yields default-RGB ints, and -1 for width and height grabs the whole image.
		PixelGrabber pg = new PixelGrabber(img, 0, 0, -1, -1, true);
		String errmsg = null;
		try {
			if (!pg.grabPixels()) {
				errmsg = "can't grab pixels from image";
			}
		} catch (InterruptedException e) {
			errmsg = "interrupted grabbing pixels from image";
		}
		if (errmsg != null)
			throw new IOException(errmsg + " (" + this.getClass().getName() + ")");
		theWidth = pg.getWidth();
		theHeight = pg.getHeight();
		int[] argbPixels = (int[]) pg.getPixels();
		DiffusionFilter filter = new DiffusionFilter(table.getIndexColorModel(), 2, dither);
		ciPixels = new byte[theWidth * theHeight]; // place for
		// color
		// indices
		for (int index = 0; index < argbPixels.length; index++) {
			int pixel = argbPixels[index];
			int alpha = 0xff & (pixel >> 24);
			if (alpha < 128 && table.getTransparent() != -1)
				ciPixels[index] = (byte) (0xff & table.getTransparent());
			else
				ciPixels[index] = (byte) filter.diffuse(argbPixels[index]);
		}
	}// useImage

	public int getWidth() {
		return theWidth;
	}

	public int getHeight() {
		return theHeight;
	}

	/**
	 * The table used is the global one when the local table equals it or is a subset of it;
	 * otherwise it is the local table.
	 */
	void encode(OutputStream os, boolean otherFrames, GifColorTable globalTable) throws Exception {
		// use the global table when the local table equals it or is a subset of it
		GifColorTable myTable = localTable;
		if (localTable.equals(globalTable) || localTable.subsetOf(globalTable))
			myTable = globalTable;
		GifColorTable usedTable = globalTable;
		if (myTable != null)
			usedTable = myTable;

		byte[] pixels = ciPixels;
		// Indices default to themselves, and the local transparent index maps to the global one.
		// Where the colors at an index differ, the global table is searched from the top down, so
		// the last match found, which is the lowest index other than the transparent one, wins.
		// For example, a local color that appears at global indices 2 and 9 maps to 2.
		if (myTable == globalTable && !localTable.equals(globalTable)) {
			// the pixels index the local table: give each the index of its color in the global table
			int[] map = new int[256];
			for (int i = 0; i < map.length; i++) {
				map[i] = i;
				if (i == localTable.getTransparent())
					map[i] = globalTable.getTransparent();
				else if (localTable.theColors[i] != globalTable.theColors[i])
					for (int j = (1 << globalTable.getDepth()) - 1; j >= 0; j--)
						if (globalTable.theColors[j] == localTable.theColors[i] && j != globalTable.getTransparent())
							map[i] = j;
			}
			// A new array is written, so ciPixels still indexes the local table.
			pixels = new byte[ciPixels.length];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (byte) map[ciPixels[i] & 0xff];
		}

		// The transparent index written comes from the table actually used, not from the frame's
		// settings.
		controls.setTransparentIndex(usedTable.getTransparent());
		controls.encode(os, otherFrames);
		if (myTable == null || usedTable == globalTable || usedTable.equals(globalTable))
			this.writeImageDescriptor(os, null);
		else {
			// write local table (myTable)
			this.writeImageDescriptor(os, myTable);
		}
		new GifPixelsEncoder(theWidth, theHeight, pixels, isInterlaced, usedTable.getDepth()).encode(os);
		Gif.writeCommentExtension(os, comments);
	}// encode

	static int colorCtr = 0;

	/**
	 * pixels is a row-major canvas of gifWidth * gifHeight ARGB ints. The frame is clipped at the
	 * right and bottom edges; for example, gifWidth 100, x 90 and width 20 give realWidth 10. When
	 * rendering as disposed, code 3 leaves the canvas unchanged and code 2 fills the frame
	 * rectangle with the background RGB, which carries zero alpha; all other codes draw the frame
	 * normally.
	 */
	protected void render(int[] pixels, boolean renderAsDisposed, Color gifBackgroundColor, int gifWidth, int gifHeight) {

		// clip it to gifWidth/gifHeight - hopefully this is set correctly!
		int realWidth = Math.min(gifWidth - thePosition.x, theWidth);
		int realHeight = Math.min(gifHeight - thePosition.y, theHeight);
		int dc = controls.getDisposalCode();
		if (renderAsDisposed) {
			if (dc == 3) // rendersPrevious
				return;
			if (dc == 2) { // restore to background color
				int bkgnd = 0;
				if (gifBackgroundColor != null)
					bkgnd = (gifBackgroundColor.getRed() << 16) + (gifBackgroundColor.getGreen() << 8) + gifBackgroundColor.getBlue();
				for (int y = thePosition.y; y < thePosition.y + realHeight; y++) {
					int offset = y * gifWidth;
					for (int x = thePosition.x; x < thePosition.x + realWidth; x++) {
						pixels[offset + x] = bkgnd;
					}
				}
				return;
			}
		}
		// Adding 0xff000000 to a 24-bit RGB entry sets its alpha to 255. Transparent indices and
		// indices past the table's end are skipped, so the canvas underneath shows through.
		int add = 0xff000000;
		int transparentIndex = localTable.getTransparent();
		for (int y = thePosition.y; y < thePosition.y + realHeight; y++) {
			int offset = y * gifWidth;
			// The source rows step by the frame width, while the canvas rows step by gifWidth.
			int iOffset = (y - thePosition.y) * theWidth;
			for (int x = thePosition.x; x < thePosition.x + realWidth; x++) {
				int z = iOffset + x - thePosition.x;
				int colorIndex = (ciPixels[z] & 255);
				if (colorIndex != transparentIndex && colorIndex < localTable.theColors.length)
					pixels[offset + x] = localTable.theColors[colorIndex] + add;
			}
		}
	}

	/**
	 * Writes the separator, then left, top, width and height as little-endian shorts, then the
	 * packed byte. With a table, bit 7 is set and the low bits hold depth minus 1, so depth 8 with
	 * interlacing gives 0x80 | 0x40 | 7 = 0xC7, and the table follows.
	 */
	private void writeImageDescriptor(OutputStream os, GifColorTable colorTable) throws IOException {
		os.write(0x2C); // Image Separator: ,
		Put.leShort(thePosition.x, os); // Image Left
		Put.leShort(thePosition.y, os); // Image Top
		Put.leShort(theWidth, os); // Image Width
		Put.leShort(theHeight, os); // Image Height
		if (colorTable == null) {
			int packedFields = 0;
			packedFields |= 0 + (isInterlaced ? 1 << 6 : 0);// boolean
			// isInterlaced
			os.write(packedFields);
		} else {
			// write local color table and interlaced flag
			int packedFields = 0;// local color table flag
			packedFields |= 1 << 7;
			packedFields |= 0 + (isInterlaced ? 1 << 6 : 0);
			packedFields |= 0 + colorTable.getDepth() - 1;// Depth
			os.write(packedFields);
			colorTable.encode(os);
		}
	}
}
