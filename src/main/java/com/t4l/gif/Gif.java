package com.t4l.gif;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/*******************************************************************************
 * A GIF89 file: its logical display size, global color table, loop count and frames.
 * A Gif is either read whole from a stream, or built from frames and encoded.
 ******************************************************************************/
public class Gif {
	private Dimension size = new Dimension(0, 0);
	private GifColorTable globalTable;
	private int backgroundIndex = 0;
	/**
	 * -1 means no loop count is set: no Netscape extension is read or written, and getLoopCount
	 * reports 1.
	 */
	private int loopCount = -1;
	private Vector frames = new Vector();

	/**
	 * Creates an empty GIF to be encoded.
	 * @param model the global color table.
	 * @param background the ARGB background color; the closest color of the table is used.
	 */
	public Gif(IndexColorModel model, int background) {
		globalTable = new GifColorTable(model);
		backgroundIndex = closestIndex(background);
	}

	/**
	 * Reads a whole GIF file from the stream.
	 */
	public Gif(InputStream in) throws Exception {
		// mark and reset are used below to look at a block's first byte, so a stream without them
		// is wrapped.
		if (!in.markSupported())
			in = new BufferedInputStream(in);
		byte[] header = new byte[6];
		for (int i = 0; i < 6; i++)
			header[i] = (byte) in.read();
		if (!new String(header, "ISO-8859-1").startsWith("GIF8"))
			throw new Exception("This is not a GIF file.");
		// The seven bytes after the header: width and height, each little-endian, then packed
		// fields, background index and aspect ratio.
		int[] array = new int[7];
		extractArray(array, in, array.length);
		// For example, the width bytes 0x40 0x01 give 64 + 1 * 256 = 320.
		size = new Dimension(array[0] + array[1] * 256, array[2] + array[3] * 256);
		int packedFields = array[4];
		backgroundIndex = array[5];
		// The top bit flags a global table, and the low 3 bits n give 2^(n+1) entries, so 7 gives
		// 256.
		if ((packedFields >> 7 & 1) == 1)
			globalTable = new GifColorTable(in, pow(2, (packedFields & 7) + 1));

		Gif89GraphicControlExtension gce = null;
		while (true) {
			// Only one byte is marked, so an image separator can be pushed back for Gif89Frame to
			// read itself.
			in.mark(1);
			int b = in.read();
			// End of stream also stops the loop, so a truncated file keeps the frames read before
			// it.
			if (b == 0x3B || b == -1) { // trailer
				break;
			} else if (b == 0x2C) { // image
				in.reset();
				frames.add(new Gif89Frame(in, gce, globalTable));
				// A graphic control extension applies only to the image that follows it.
				gce = null;
			} else if (b == 0x21) { // extension
				int label = in.read();
				if (label == 0xF9) {
					gce = new Gif89GraphicControlExtension(in);
				} else if (label == 0xFF) {
					readApplicationExtension(in);
				} else {
					skipSubBlocks(in);
				}
			} else if (b != 0) {
				// Stray zero bytes between blocks are passed over. Any other byte stops the read.
				throw new Exception("Unrecognizable GIF block: " + b);
			}
		}
	}

	/** Reads the loop count of a Netscape application extension; other applications are skipped. */
	private void readApplicationExtension(InputStream in) throws IOException {
		int blockSize = in.read();
		byte[] id = new byte[Math.max(0, blockSize)];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) in.read();
		String name = new String(id, "ISO-8859-1");
		int subBlockSize = in.read();
		// The loop sub-block holds 1 and then a little-endian count, in which 0 means forever.
		if ((name.startsWith("NETSCAPE") || name.startsWith("ANIMEXTS")) && subBlockSize >= 3) {
			int[] array = new int[subBlockSize];
			extractArray(array, in, subBlockSize);
			if (array[0] == 1)
				loopCount = array[1] + array[2] * 256;
			skipSubBlocks(in);
		} else if (subBlockSize > 0) {
			for (int n = subBlockSize; n > 0; )
				n -= Math.max(1, in.skip(n));
			skipSubBlocks(in);
		}
	}

	/** Reads len bytes into the array. */
	static void extractArray(int[] array, InputStream in, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			array[i] = in.read();
			if (array[i] == -1)
				throw new IOException("Unexpected end of GIF data.");
		}
	}

	/** Skips sub-blocks up to and including the block terminator. */
	static void skipSubBlocks(InputStream in) throws IOException {
		int n;
		// A read of 0 (the terminator) or -1 (end of stream) ends the loop.
		while ((n = in.read()) > 0) {
			while (n > 0)
				n -= Math.max(1, in.skip(n));
		}
	}

	static int pow(int base, int exponent) {
		int r = 1;
		for (int i = 0; i < exponent; i++)
			r *= base;
		return r;
	}

	/** Writes the text as a comment extension; nothing is written for null or empty text. */
	static void writeCommentExtension(OutputStream os, String comments) throws IOException {
		if (comments == null || comments.length() == 0)
			return;
		byte[] b = comments.getBytes("ISO-8859-1");
		os.write(0x21);
		os.write(0xFE);
		// Sub-blocks hold at most 255 bytes, so 600 bytes are written as 255, 255 and 90.
		for (int i = 0; i < b.length; i += 255) {
			int len = Math.min(255, b.length - i);
			os.write(len);
			os.write(b, i, len);
		}
		os.write(0);
	}

	/** Whether the file starts as a GIF file does. */
	public static boolean isGIF(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				return in.read() == 'G' && in.read() == 'I' && in.read() == 'F' && in.read() == '8';
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** Whether the file is a GIF file with more than one frame. */
	public static boolean isAnimatedGif(File file) {
		if (!isGIF(file))
			return false;
		try {
			InputStream in = new FileInputStream(file);
			try {
				return new Gif(in).getFrameCount() > 1;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return false;
		}
	}

	public GifColorTable getGifColorTable() {
		return globalTable;
	}

	/**
	 * The number of times the animation plays; 0 means forever.  A file without a
	 * loop count plays once.
	 */
	public int getLoopCount() {
		return loopCount == -1 ? 1 : loopCount;
	}

	/** Sets the number of times the animation plays, 0 meaning forever. */
	public void setLoopCount(int i) {
		loopCount = i;
	}

	public Dimension getSize() {
		return new Dimension(size);
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Gif89Frame getFrameAt(int i) {
		return (Gif89Frame) frames.get(i);
	}

	/** Makes the color at this index of the global color table transparent (-1 for none). */
	public void setTransparentIndex(int i) {
		globalTable.setTransparent(i);
	}

	/**
	 * Sets the size of the area the frames are shown in, and its background color (ARGB).
	 */
	public void setLogicalDisplay(Dimension d, int background) {
		size = new Dimension(d);
		backgroundIndex = closestIndex(background);
		// The size may have changed, so the next render builds the canvas again from the first
		// frame.
		canvas = null;
	}

	private int closestIndex(int argb) {
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		IndexColorModel model = globalTable.getIndexColorModel();
		for (int i = 0; i < model.getMapSize(); i++) {
			int dr = model.getRed(i) - ((argb >> 16) & 0xff);
			int dg = model.getGreen(i) - ((argb >> 8) & 0xff);
			int db = model.getBlue(i) - (argb & 0xff);
			// Squared RGB distance that ignores alpha. On a tie, the lower index is kept.
			long distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Adds a frame made from the image with the colors of the global table.
	 * @return the new frame, whose delay and disposal can then be set.
	 */
	public Gif89Frame addFrame(Image image, boolean dither) throws Exception {
		Gif89Frame frame = new Gif89Frame(image, globalTable, dither);
		frames.add(frame);
		// The display area grows to fit the largest frame and never shrinks.
		if (frame.getWidth() > size.width || frame.getHeight() > size.height)
			size = new Dimension(Math.max(size.width, frame.getWidth()), Math.max(size.height, frame.getHeight()));
		return frame;
	}

	/** Writes this GIF89 file. */
	public void encode(OutputStream os) throws Exception {
		os.write("GIF89a".getBytes("ISO-8859-1"));
		Put.leShort(size.width, os);
		Put.leShort(size.height, os);
		int depth = globalTable.getDepth();
		// The top bit flags the global table, and depth - 1 is both the color resolution and the
		// table size, so depth 8 gives 0xF7.
		os.write(0x80 | ((depth - 1) << 4) | (depth - 1));
		os.write(backgroundIndex);
		os.write(0); // pixel aspect ratio
		globalTable.encode(os);
		if (loopCount != -1) {
			os.write(0x21);
			os.write(0xFF);
			os.write(11);
			os.write("NETSCAPE2.0".getBytes("ISO-8859-1"));
			os.write(3);
			os.write(1);
			Put.leShort(loopCount, os);
			os.write(0);
		}
		// When there is only one frame, it may leave out its control extension.
		boolean otherFrames = frames.size() > 1;
		for (int i = 0; i < frames.size(); i++)
			getFrameAt(i).encode(os, otherFrames, globalTable);
		os.write(0x3B); // trailer
		os.flush();
	}

	/** Returns a new image of the frame as it is shown, over the frames before it. */
	public BufferedImage renderFrame(int i) {
		return renderFrame(i, null, false);
	}

	private int[] canvas;
	private int[] saved;
	private int renderedIndex = -1;

	/**
	 * Renders the frame as it is shown, over the frames before it.
	 * Frames rendered in order are quick; others are built up from the first frame.
	 * @param dest an ARGB image of the GIF's size that may be drawn into, or null.
	 * @param reuseDest if true the frame is drawn into dest (when it fits) and dest is returned;
	 * otherwise a new image is returned.
	 */
	public synchronized BufferedImage renderFrame(int i, BufferedImage dest, boolean reuseDest) {
		Color background = null;
		if (globalTable != null && backgroundIndex < 256)
			background = globalTable.getColor(backgroundIndex);
		// A new canvas is started when there is none, when the frame is the same as or earlier
		// than the last one rendered, or when the size changed.
		if (canvas == null || i <= renderedIndex || canvas.length != size.width * size.height) {
			canvas = new int[size.width * size.height];
			renderedIndex = -1;
		}
		for (int k = renderedIndex + 1; k <= i; k++) {
			// Frame k-1 is disposed before frame k is drawn. Code 3 restores the canvas as it was
			// before that frame.
			if (k > 0) {
				Gif89Frame previous = getFrameAt(k - 1);
				if (previous.controls.getDisposalCode() == 3 && saved != null)
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				else
					previous.render(canvas, true, background, size.width, size.height);
			}
			Gif89Frame frame = getFrameAt(k);
			// The canvas is saved before a code-3 frame draws, so it can be restored afterwards.
			if (frame.controls.getDisposalCode() == 3)
				saved = (int[]) canvas.clone();
			frame.render(canvas, false, background, size.width, size.height);
		}
		renderedIndex = i;

		BufferedImage bi = dest;
		if (!reuseDest || bi == null || bi.getType() != BufferedImage.TYPE_INT_ARGB || bi.getWidth() != size.width
				|| bi.getHeight() != size.height)
			bi = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		// The pixels are copied into the image, so later renders do not change a returned image.
		bi.getRaster().setDataElements(0, 0, size.width, size.height, canvas);
		return bi;
	}
}
