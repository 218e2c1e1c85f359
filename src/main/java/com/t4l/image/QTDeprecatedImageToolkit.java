/*
 * Reads and writes images through QuickTime for Java, opening a QTSession before its QuickTime
 * work and closing it in a finally block. Writing maps the suffix to a QuickTime file type code by
 * substring match, renders the Paintable into an ARGB buffer, paints that into a QuickDraw
 * graphics world and runs a GraphicsExporter; the stream variant exports to a temporary file and
 * copies its bytes out. Reading builds a GraphicsImporter over a file or over the bytes and wraps
 * its drawer in an image producer, and when that fails for the type "pict" the data is tried again
 * as a raw Pict. Writing errors come back as message strings, reading errors are rethrown.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTImage;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import quicktime.QTSession;
import quicktime.app.image.GraphicsImporterDrawer;
import quicktime.app.image.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

/*
 * An image toolkit that reads and writes images through QuickTime for Java.
 */
public class QTDeprecatedImageToolkit implements ImageToolkit, StdQTConstants, StdQTConstants4 {
	@Override
	public boolean isEditable(String type) {
		return false;
	}

	/**
	 * Does nothing; isEditable reports false for every type.
	 */
	@Override
	public void editFileType(String type, String settings, JFrame host) {}

	@Override
	public Image createImage(String s, String expectedFileType) throws Exception {
		// Only converts the path; the type check and the reading are done by the File overload.
		return createImage(new File(s), expectedFileType);
	}

	/**
	 * Checked through ImageUtilities.supportsReadingFileType by both createImage overloads that
	 * read data, so a type such as "jpe" or "pct" makes them return null.
	 */
	String[] readableTypes = new String[]{ "tiff", "pict", "psd", "gif", "jpg", "jpeg", "bmp", "tga" };

	@Override
	public String[] getReadableFileTypes() {
		return readableTypes;
	}

	/**
	 * Matches the five suffix branches in both writeImage methods.
	 */
	String[] writeableTypes = new String[]{ "psd", "bmp", "pict", "tiff", "jpg" };

	@Override
	public String[] getWriteableFileTypes() {
		return writeableTypes;
	}

	@Override
	public String writeImage(Paintable paintable, OutputStream os, String suffix, Object settings) {
		int fileType;
		Exception error = null;
		// Lowercasing and substring matching mean "PICT" and "photo.jpg" are both accepted, while
		// "jpeg" (it does not contain "jpg") and "tif" fall through to the unsupported message; a
		// null suffix throws NullPointerException instead of returning a message.
		suffix = suffix.toLowerCase();
		// QuickTime four-character file type codes
		if (suffix.indexOf("psd") != -1) {
			fileType = 943870035; // '8BPS'
		} else if (suffix.indexOf("bmp") != -1) {
			fileType = 1112363110; // 'BMPf'
		} else if (suffix.indexOf("pict") != -1) {
			fileType = 1346978644; // 'PICT'
		} else if (suffix.indexOf("tiff") != -1) {
			fileType = 1414088262; // 'TIFF'
		} else if (suffix.indexOf("jpg") != -1) {
			fileType = 1246774599; // 'JPEG'
		} else
			return new StringBuffer("The file format ").append(suffix)
			        .append(" is not supported by this image toolkit.").toString();

		// Declared outside the try so the temporary file can still be deleted after the session is
		// closed.
		File dest = null;

		BufferedImage image = null;
		BufferedImage newImage = null;

		// A BufferedImagePaintable's image is exported as it is; only other paintables are
		// rendered into a checked-out buffer.
		if (paintable instanceof BufferedImagePaintable) {
			image = ((BufferedImagePaintable) paintable).image;
		} else {
			newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
			        BufferedImage.TYPE_INT_ARGB);
			image = newImage;

			Graphics2D g = image.createGraphics();
			paintable.paint(g, true);
			g.dispose();
		}

		try {
			// The session must be open before any QuickTime object is created, and the finally
			// block closes it even when the export fails.
			QTSession.open();

			QDRect rect = new QDRect(image.getWidth(), image.getHeight());
			QDGraphics gw = new QDGraphics(rect);

			GraphicsExporter grex;

			// export to a temporary file, then copy it into the stream
			try {
				// If FileManager cannot create a temporary file, names "temp.image", "temp
				// 2.image", "temp 3.image" and so on are tried in the working directory until one
				// is free, and that file is marked for deletion on exit.
				dest = FileManager.createTempFile(null, "temp", null, true);
			} catch (Exception e) {
				dest = new File("temp.image");
				int i = 2;
				while (dest.exists()) {
					dest = new File(new StringBuffer("temp ").append(i++).append(".image").toString());
				}
				dest.createNewFile();
				dest.deleteOnExit();
			}

			grex = new GraphicsExporter(fileType);

			// The image has to be painted into the graphics world before that world is given to
			// the exporter as its input.
			QTImage.paintImageInGWorld(image, gw);
			grex.setInputGWorld(gw);

			// The file already exists at this point in both branches, so this call only guarantees
			// it is present before getQTFile is called.
			dest.createNewFile();

			grex.setOutputFile(MiscQT.getQTFile(dest, true));

			grex.doExport();

			FileInputStream in = new FileInputStream(dest);
			// Copies in 1024-byte chunks until read returns -1; only the t bytes actually read are
			// written, so a short final chunk is not padded, and os is left open for the caller.
			int t = 0;
			byte[] scrap = new byte[1024];
			while (t != -1) {
				t = in.read(scrap);
				if (t != -1) os.write(scrap, 0, t);
			}
			in.close();
		} catch (Exception e) {
			error = e;
		} finally {
			QTSession.close();
		}

		// The buffer is checked in and the temporary file is deleted whether the export succeeded
		// or not; the result is null on success or the exception's localized message.
		ImageUtilities.checkinImage(newImage);
		if (dest != null) dest.delete();
		if (error != null) return error.getLocalizedMessage();
		return null;
	}

	/**
	 * Unlike the stream variant, this always renders the Paintable into a fresh buffer and exports
	 * straight into dest, with no temporary file.
	 */
	@Override
	public String writeImage(Paintable paintable, File dest, String suffix, Object settings) {
		int i;
		Exception error = null;
		suffix = suffix.toLowerCase();
		// QuickTime four-character file type codes
		if (suffix.indexOf("psd") != -1) {
			i = 943870035; // '8BPS'
		} else if (suffix.indexOf("bmp") != -1) {
			i = 1112363110; // 'BMPf'
		} else if (suffix.indexOf("pict") != -1) {
			i = 1346978644; // 'PICT'
		} else if (suffix.indexOf("tiff") != -1) {
			i = 1414088262; // 'TIFF'
		} else if (suffix.indexOf("jpg") != -1) {
			i = 1246774599; // 'JPEG'
		} else
			return new StringBuffer("The file format ").append(suffix)
			        .append(" is not supported by this image toolkit.").toString();

		final BufferedImage fullImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
		        BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = fullImage.createGraphics();
		paintable.paint(g, true);
		g.dispose();

		try {
			QTSession.open();

			QDRect rect = new QDRect(fullImage.getWidth(), fullImage.getHeight());
			QDGraphics gw = new QDGraphics(rect);
			GraphicsExporter grex;
			grex = new GraphicsExporter(i);
			QTImage.paintImageInGWorld(fullImage, gw);
			grex.setInputGWorld(gw);
			// Makes sure dest exists before getQTFile is called on it.
			dest.createNewFile();
			grex.setOutputFile(MiscQT.getQTFile(dest, true));
			grex.doExport();
		} catch (Exception e) {
			error = e;
		} finally {
			QTSession.close();
		}
		ImageUtilities.checkinImage(fullImage);

		if (error != null) return error.getLocalizedMessage();
		return null;
	}

	@Override
	public Image createImage(File f, String expectedFileType) throws Exception {
		// A non-null type that this toolkit cannot read returns null before QuickTime is touched.
		if ((expectedFileType != null) && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;

		Image image = null;
		Exception problem = null;
		try {
			QTSession.open();

			QTFile imageFile = MiscQT.getQTFile(f, true);
			GraphicsImporter myGraphicsImporter = new GraphicsImporter(imageFile);
			GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);
			QDRect r = myDrawer.getDisplayBounds();

			Dimension imageSize = new Dimension(r.getWidth(), r.getHeight());
			// The image's size comes from the drawer's display bounds; the AWT toolkit builds the
			// Image from the QuickTime producer.
			QTImageProducer qtProducer = new QTImageProducer(myDrawer, imageSize);

			image = Toolkit.getDefaultToolkit().createImage(qtProducer);
		} catch (Exception e) {
			problem = e;
			// fall back to reading the data as a raw PICT
			if ((expectedFileType != null) && expectedFileType.equals("pict")) {
				try {
					image = createImageFromPict(MiscIO.readInputStream(new FileInputStream(f), null, -1));
					if (image != null) {
						problem = null;
					}
				} catch (Exception e2) {
				}
			}
		} finally {
			QTSession.close();
		}

		// If the fallback did not produce an image, the original QuickTime exception is rethrown;
		// exceptions from the fallback itself are dropped.
		if (problem != null) throw problem;
		return image;
	}

	@Override
	public Image createImage(byte[] array, String expectedFileType) throws Exception {
		return createImage(array, 0, array.length, expectedFileType);
	}

	@Override
	public Image createImage(byte[] oldArray, int offset, int length, String expectedFileType) throws Exception {
		if ((expectedFileType != null) && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;

		Image image = null;
		Exception problem = null;
		byte[] array;
		// The caller's array is used unchanged when offset is 0 and length is negative or covers
		// the whole array; otherwise a copy is made, for example offset 4 and length 10 give a new
		// 10-byte array holding source bytes 4 through 13.
		if (offset == 0 && (length < 0 || length >= oldArray.length)) {
			array = oldArray;
		} else {
			array = new byte[length];
			System.arraycopy(oldArray, offset, array, 0, length);
		}
		try {
			QTSession.open();

			// Wrapping the bytes in a QTHandle data reference lets the importer read from memory
			// instead of from a file.
			final DataRef ref = new DataRef(new QTHandle(array));
			GraphicsImporter myGraphicsImporter = new GraphicsImporter(ref);
			GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);
			QDRect r = myDrawer.getDisplayBounds();

			Dimension imageSize = new Dimension(r.getWidth(), r.getHeight());
			QTImageProducer qtProducer = new QTImageProducer(myDrawer, imageSize);

			image = Toolkit.getDefaultToolkit().createImage(qtProducer);
		} catch (Exception e) {
			problem = e;
			// fall back to reading the data as a raw PICT
			if ((expectedFileType != null) && expectedFileType.equals("pict")) {
				try {
					// The raw-Pict attempt gets the same, possibly copied, array that the importer
					// was given.
					image = createImageFromPict(array);
					if (image != null) {
						problem = null;
					}
				} catch (Exception e2) {
				}
			}
		} finally {
			QTSession.close();
		}

		if (problem != null) throw problem;
		return image;
	}

	/**
	 * Decodes the bytes as a QuickDraw Pict, sizes the result from the picture frame, and converts
	 * it through QTImage in its own session; any failure is rethrown after the session is closed.
	 */
	public Image createImageFromPict(byte[] array) throws Exception {
		Image image = null;
		Exception problem = null;
		try {
			QTSession.open();

			final Pict pict = new Pict(array);

			final Dimension d = new Dimension(pict.getPictFrame().getWidth(), pict.getPictFrame().getHeight());

			image = QTImage.getImageFromPict(pict, d);
		} catch (Exception e) {
			problem = e;
		} finally {
			QTSession.close();
		}

		if (problem != null) throw problem;
		return image;
	}

	/* (non-Javadoc)
	 * @see com.t4l.image.ImageToolkit#getEditor()
	 */
	@Override
	public ImageToolkitEditor getEditor() {
		// No editor is offered for this toolkit.
		return null;
	}
}
