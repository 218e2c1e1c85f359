package com.t4l.image;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

/*
 * Decoding and transcoding <code>JPEG</code> files is exceedingly simple under Java. Exporting <code>JPEG</code> files
 * is not as intuitive for the beginner, as it was designed up front to simply work with high quality settings. The
 * current implementation does not allow the setting of the compression or interlacing settings. The default is the best
 * quality and non-interlaced.
 */
public class JpegImageToolkit implements ImageToolkit {
/**
 * Never assigned in the shown code; getEditor below returns null rather than reading it.
 */
ImageToolkitEditor editor;
	/**
	 * {@inheritDoc} If the expected image type is specified, and does not match the file type, this method returns
	 * <code>null</code>.
	 */
	@Override
	public Image createImage(String filename, String expectedFileType) throws IOException {
		// A null expected type skips the check and decodes whatever the file holds; an unsupported
		// type returns null without opening the file.
		if (expectedFileType != null) {
			if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		}
		// The stream opened here is never closed by this method, so the file handle stays open
		// until it is collected.
		return JpegImageToolkit.createImage(new FileInputStream(filename));
	}

	/**
	 * Creates an image directly from an input stream.
	 */
	public static BufferedImage createImage(InputStream in) throws IOException {
		JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(in);
		return decoder.decodeAsBufferedImage();
	}

	/**
	 * {@inheritDoc} If the expected image type is specified, and does not match the file type, this method returns
	 * <code>null</code>.
	 */
	@Override
	public Image createImage(File f, String expectedFileType) throws IOException {
		if (expectedFileType != null) {
			if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		}
		return JpegImageToolkit.createImage(new FileInputStream(f));
	}

	/**
	 * {@inheritDoc} If the expected image type is specified, and does not match the file type, this method returns
	 * <code>null</code>.
	 */
	@Override
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws IOException {
		if (expectedFileType != null) {
			if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		}
		// Only the bytes from offset to offset+length are given to the decoder.
		return JpegImageToolkit.createImage(new ByteArrayInputStream(array, offset, length));
	}

	/**
	 * {@inheritDoc} If the expected image type is specified, and does not match the file type, this method returns
	 * <code>null</code>.
	 */
	@Override
	public Image createImage(byte[] array, String expectedFileType) throws IOException {
		if (expectedFileType != null) {
			if (!ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		}
		return JpegImageToolkit.createImage(new ByteArrayInputStream(array));
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This toolkit does not support editing the outcome.
	 */
	@Override
	public boolean isEditable(String type) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This toolkit does not support editing the outcome.
	 */
	@Override
	public void editFileType(String type, String settings, JFrame host) {
		throw new UnsupportedOperationException("The JpegImageToolkit does not offer control over export settings.");
	}
	/**
	 * Reading accepts one more suffix than writing, so "jpe" can be opened but not saved.
	 */
	String[] readableTypes = new String[]{ "jpg", "jpeg", "jpe" };
	String[] writeableTypes = new String[]{ "jpg", "jpeg" };

	/**
	 * {@inheritDoc} This toolkit currently supports creating <code>JPEG</code>s as "jpg" and "jpeg".
	 */
	@Override
	public String[] getWriteableFileTypes() {
		// The internal array itself is returned, so a caller that changes it changes what this
		// toolkit reports.
		return writeableTypes;
	}

	/**
	 * {@inheritDoc} This toolkit currently supports reading <code>JPEG</code> images as "jpg", "jpeg", and "jpe".
	 */
	@Override
	public String[] getReadableFileTypes() {
		return readableTypes;
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			String s = writeImage(paintable, out, fileType, settings);
			// The stream is closed only on success here; an IOException from the write path is
			// caught below and closes it there.
			out.close();
			return s;
		} catch (IOException e) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {
				}
			}
			ErrorManager.println(e);
			// A null return means success and a non-null string is a message for the user,
			// matching the stream overload.
			return "An IO error occurred while trying to prepare the file to write to.";
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
		try {
			BufferedImage image = null;
			BufferedImage newImage = null;
			// An image already held by a BufferedImagePaintable is used directly, so no scratch
			// image is checked out and newImage stays null.
			if (paintable instanceof BufferedImagePaintable) {
				image = ((BufferedImagePaintable) paintable).image;
			} else {
				newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
				        BufferedImage.TYPE_INT_ARGB);
				image = newImage;

				Graphics2D g = image.createGraphics();
				// Quality hints are set before painting so the raster matches the on-screen
				// rendering as closely as possible.
				g.setRenderingHints(VisualComponent.qualityHints);
				paintable.paint(g, true);
				g.dispose();
			}

			// flatten onto a white background, since JPEG has no transparency
			BufferedImage fImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
			        BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = fImage.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, fImage.getWidth(), fImage.getHeight());
			// Drawing over the white fill composites any partly transparent pixels against white
			// before the alpha is dropped.
			g.drawImage(image, 0, 0, null);
			g.dispose();

			image = fImage;

			// Quality 1.0 is the highest setting; no value from settings is used.
			JpegImageToolkit.exportJPG(image, os, 1.0f);
			// newImage is null when the paintable supplied its own image; both images go back to
			// the pool only on success, and an exception skips the check-in.
			ImageUtilities.checkinImage(newImage);
			ImageUtilities.checkinImage(fImage);

			return null;
		} catch (Exception e) {
			ErrorManager.println(e);
			// The message says png although this toolkit writes JPEG.
			return new StringBuffer("The png image could not be exported, because a ").append(e.getClass().getName())
			        .append(" exception occurred.  Please see the error log for more details.").toString();
		}
	}

	/**
	 * Encodes the image as a <code>JPEG</code> with the given quality. ARGB images are first copied into an RGB
	 * image.
	 */
	public static void exportJPG(BufferedImage bi, OutputStream os, float quality) throws IOException {
		BufferedImage uhoh = null;
		// Only TYPE_INT_ARGB is copied to RGB first; any other type is handed to the encoder
		// unchanged.
		if (bi.getType() == BufferedImage.TYPE_INT_ARGB) {
			uhoh = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g2 = uhoh.createGraphics();
			g2.drawImage(bi, 0, 0, null);
			g2.dispose();
			bi = uhoh;
		}

		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);

		// The false flag leaves the encoder's standard quantisation tables in place rather than
		// forcing baseline ones.
		param.setQuality(quality, false);
		encoder.setJPEGEncodeParam(param);
		encoder.encode(bi);

		if (uhoh != null) {
			// The RGB copy is returned to the pool only after encoding finishes, since encode
			// still reads it.
			ImageUtilities.checkinImage(uhoh);
			uhoh.flush();
		}
	}

	/**
	 * Searches the <code>JPEG</code> quality range by bisection for the lowest quality whose decoded result still
	 * matches the given image pixel for pixel.
	 * 
	 * @param bi
	 *            The original image.
	 * @return The encoded bytes from the last quality tried.
	 * @throws IOException
	 */
	public static byte[] preserveImage(BufferedImage bi) throws IOException {
		float max = 1.0f;
		float min = 0.0f;
		System.out.println("Starting [0,1.0]");
		byte[] array = new byte[0];
		JpegImageToolkit jit = new JpegImageToolkit();
		// Each pass halves the interval, so about ten passes bring a width of 1.0 under 0.001
		// (1/1024 is about 0.00098).
		while (Math.abs(max - min) > 0.001) {
			System.out.println(new StringBuffer("Running [").append(min).append(",").append(max).append("]").toString());
			// The first trial is 0.5, then 0.75 or 0.25, and so on.
			final float v = (max + min) / 2.0f;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JpegImageToolkit.exportJPG(bi, out, v);
			// array holds the output of the last trial, which may be one that failed, so the
			// result is not always a lossless encoding.
			array = out.toByteArray();
			BufferedImage bi2 = JpegImageToolkit.createImage(new ByteArrayInputStream(array));
			boolean failed = false;
			for (int x = 0; x < bi.getWidth(); x++) {
				for (int y = 0; y < bi.getHeight(); y++) {
					// The scan carries on after the first mismatch; exact equality of packed RGB
					// ints is required, so any change in a channel fails.
					if (bi.getRGB(x, y) != bi2.getRGB(x, y)) failed = true;
				}
			}
			bi2.flush();
			if (failed) {
				// A mismatch raises the lower bound and a match lowers the upper bound, moving
				// toward the lowest quality that still matches.
				min = v;
				System.out.println(new StringBuffer("Min: ").append(v).toString());
			} else {
				max = v;
				System.out.println(new StringBuffer("Max: ").append(v).toString());
			}
		}
		return array;
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#getEditor()
	 */
	@Override
	public ImageToolkitEditor getEditor() {
		return null;
	}
}
