/*
 * Reads PICT images through the Jimi library and writes them as "pct", turning any Paintable into
 * a pixel buffer first. The file and byte-array readers check the expected type and then pass the
 * data to createImage(InputStream), which wraps it in a Jimi reader and gives that reader's
 * ImageProducer to the AWT toolkit. Writing goes from writeImage(File) to
 * writeImage(OutputStream), which flattens the picture onto white and returns null on success or
 * an error string on failure. The readable types are fixed once, when the class loads, depending
 * on whether QuickTime for Java works.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.pict.PICTDecoder;
import com.sun.jimi.core.decoder.pict.PICTDecoderFactory;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.PictImageToolkitEditor;
import com.t4l.qt.QTMiddleMan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * A class for reading PICT filetypes from the Apple OSes, using Jimi. Reading is only offered if QuickTime for Java
 * is not working; otherwise no readable types are reported.
 */
public class PictImageToolkit implements ImageToolkit {
/**
 * Computed a single time during class initialization, so a later change in QuickTime's state does
 * not change what getReadableFileTypes reports.
 */
public static final String[] readable = PictImageToolkit.createReadableTypes();
private static String[] createReadableTypes(){
	// When QuickTime for Java works, the empty array leaves this toolkit with no readable types at
	// all.
	if (QTMiddleMan.isQTJavaWorking()) return new String[0];
	return new String[]{ "pct", "pict" };
}
/**
 * Only "pct" is offered for writing, although both "pct" and "pict" are accepted when reading.
 */
public static final String[] writeable = new String[]{ "pct" };
	/**
	 * Created on the first getEditor call and reused after that.
	 */
	ImageToolkitEditor editor;

	@Override
	public Image createImage(String filename, String expectedFileType) throws Exception {
		// Delegates to the File overload so that the type check and the closing of the stream
		// happen in one place.
		return createImage(new File(filename), expectedFileType);
	}

	@Override
	public Image createImage(File f, String expectedFileType) throws Exception {
		// Both readable types, "pct" and "pict", pass this check.
		if ((expectedFileType != null) && !expectedFileType.equals("pct") && !expectedFileType.equals("pict")) return null;
		InputStream in = new FileInputStream(f);
		// The finally block closes the file stream whether decoding succeeds or throws; any
		// exception still reaches the caller.
		try {
			return createImage(in);
		} finally {
			in.close();
		}
	}

	@Override
	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
		// Same check as the File overload: any other non-null type returns null before a single
		// byte is read.
		if ((expectedFileType != null) && !expectedFileType.equals("pct") && !expectedFileType.equals("pict")) return null;
		return createImage(new ByteArrayInputStream(array, offset, length));
	}

	@Override
	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		// Reads the whole array; a null array throws NullPointerException here because of
		// array.length.
		return createImage(array, 0, array.length, expectedFileType);
	}

	/**
	 * Builds a Jimi reader over the stream from an in-memory image factory and the PICT decoder
	 * factory, puts it in blocking mode before asking for its ImageProducer, and lets the default
	 * AWT toolkit create the Image from that producer.
	 */
	public Image createImage(InputStream in) throws Exception {
		MemoryJimiImageFactory imageFactory = new MemoryJimiImageFactory();
		PICTDecoder decoder;
		PICTDecoderFactory factory = new PICTDecoderFactory();
		decoder = (PICTDecoder) factory.createDecoder();
		MyReader reader = new MyReader(this, imageFactory, factory, in);

		reader.setBlocking(true);
		ImageProducer myProducer = reader.getImageProducer();
		return Toolkit.getDefaultToolkit().createImage(myProducer);
	}

	@Override
	public String[] getReadableFileTypes() {
		return PictImageToolkit.readable;
	}

	@Override
	public String[] getWriteableFileTypes() {
		return PictImageToolkit.writeable;
	}

	@Override
	public boolean isEditable(String type) {
		return false;
	}

	@Override
	public void editFileType(String type, String settings, JFrame host) {
		// Always throws; isEditable returns false for every type, so callers that check it first
		// never reach this.
		throw new UnsupportedOperationException();
	}

	/**
	 * An IOException while opening or writing the file gives a fixed message; any other Throwable
	 * is logged and returned as its toString text.
	 */
	@Override
	public String writeImage(Paintable paintable, File file, String type, Object settings) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			String s = writeImage(paintable, out, type, settings);
			out.close();
			return s;
		} catch (IOException e) {
			ErrorManager.println(e);
			return "An IO error occurred while trying to prepare the file to write to.";
		} catch (Throwable t) {
			ErrorManager.println(t);
			return t.toString();
		}
	}

	/**
	 * Returns null on success or the encoder exception's text on failure; the caller owns the
	 * stream and it is left open.
	 */
	@Override
	public String writeImage(Paintable paintable, OutputStream s, String type, Object settings) {
		BufferedImage theImage = null;
		BufferedImage newImage = null;
		// A BufferedImagePaintable's image is used directly, with no rendering, so newImage stays
		// null in that case.
		if (paintable instanceof BufferedImagePaintable) {
			theImage = ((BufferedImagePaintable) paintable).image;
		} else {
			newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
			        BufferedImage.TYPE_INT_ARGB);
			theImage = newImage;

			Graphics2D g = theImage.createGraphics();
			paintable.paint(g, true);
			g.dispose();
		}

		// flatten onto a white background
		BufferedImage fImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
		        BufferedImage.TYPE_INT_ARGB);
		// Filling with white before drawing means transparent source pixels end up white; a fully
		// transparent pixel, for example, becomes opaque white in fImage.
		Graphics2D g = fImage.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, fImage.getWidth(), fImage.getHeight());
		g.drawImage(theImage, 0, 0, null);
		g.dispose();

		theImage = fImage;

		String result = null;
		try {
			// The writer is chosen by the MIME type "image/pict" and is given the flattened ARGB
			// buffer as its source.
			JimiWriter writer = Jimi.createJimiWriter("image/pict", s);
			writer.setSource(theImage);
			// Encoding failures are printed and reported to the caller as an error string.
			writer.putImage(s);
		} catch (Exception e) {
			System.err.println(e);
			result = e.toString();
		}

		// Both checked-out buffers are returned whether or not encoding failed; newImage is still
		// null when the input was a BufferedImagePaintable.
		ImageUtilities.checkinImage(newImage);
		ImageUtilities.checkinImage(fImage);
		return result;
	}

	/**
	 * Adds nothing to JimiReader except a final reference to the toolkit that created it.
	 */
	static class MyReader extends JimiReader {
		final PictImageToolkit toolkit;

		protected MyReader(PictImageToolkit toolkit, JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory,
		        InputStream input) throws JimiException {
			super(imageFactory, decoderFactory, input);
			this.toolkit = toolkit;
		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#getEditor()
	 */
	@Override
	public ImageToolkitEditor getEditor() {
		// Builds the editor lazily, once per toolkit instance.
		if ((editor == null)) editor = new PictImageToolkitEditor(this);
		return editor;
	}
}
