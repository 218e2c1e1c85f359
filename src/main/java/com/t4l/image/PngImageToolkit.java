/*
 * Reads PNG files through ImageIO and writes any Paintable as a PNG. A paintable that is not
 * already a BufferedImagePaintable is first painted into a checked-out ARGB buffer with quality
 * hints, and that buffer is handed back when the write ends. When the settings are the string
 * "pngimagetoolkit" and the roaming preference "pngimagetoolkit.transparency" is false, the image
 * is flattened onto white before encoding. Both writeImage methods return null on success or a
 * user-facing message on failure, and log the exception through ErrorManager.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/**
 * Reads and writes <code>PNG</code> files with the image I/O classes of Java.
 * Images keep their transparency, unless the settings come from the
 * <code>PngImageToolkitEditor</code> with its transparency option turned off: then
 * they are flattened onto white.
 */
public class PngImageToolkit implements ImageToolkit {
	/**
	 * The most recently constructed instance, which getToolkit hands out.
	 */
	static PngImageToolkit toolkit;

	String[] types = new String[] { "png" };

	PngImageToolkitEditor editor;

	/**
	 * Each new instance replaces the shared one, so getToolkit returns the last toolkit built.
	 */
	public PngImageToolkit() {
		toolkit = this;
	}

	/**
	 * Building a new toolkit here also stores it in the static field through the constructor, so
	 * later calls reuse it.
	 */
	public static PngImageToolkit getToolkit() {
		if (toolkit != null) return toolkit;
		return new PngImageToolkit();
	}

	public Image createImage(String filename, String expectedFileType) throws IOException {
		return createImage(new File(filename), expectedFileType);
	}

	/**
	 * A non-null expected type that this toolkit cannot read gives null without touching the file;
	 * otherwise ImageIO picks the decoder from the file's content.
	 */
	public Image createImage(File f, String expectedFileType) throws IOException {
		if (expectedFileType != null && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		return ImageIO.read(f);
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws IOException {
		if (expectedFileType != null && !ImageUtilities.supportsReadingFileType(this, expectedFileType)) return null;
		return ImageIO.read(new ByteArrayInputStream(array, offset, length));
	}

	public Image createImage(byte[] array, String expectedFileType) throws IOException {
		return createImage(array, 0, array.length, expectedFileType);
	}

	public String[] getReadableFileTypes() {
		return types;
	}

	public String[] getWriteableFileTypes() {
		return types;
	}

	/**
	 * The settings are chosen in the export dialog through {@link #getEditor()}.
	 */
	public boolean isEditable(String type) {
		// Returning false keeps callers from reaching editFileType, which only throws.
		return false;
	}

	public void editFileType(String type, String settings, JFrame host) {
		throw new UnsupportedOperationException("The PngImageToolkit offers its settings through its editor.");
	}

	public ImageToolkitEditor getEditor() {
		if (editor == null) editor = new PngImageToolkitEditor(this);
		return editor;
	}

	/**
	 * The stream is closed even when the write fails; only an IOException from opening or closing
	 * the file produces this method's own message, since the inner write reports its own failures
	 * as a returned string.
	 */
	public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				return writeImage(paintable, out, fileType, settings);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			ErrorManager.println(e);
			return "An IO error occurred while trying to prepare the file to write to.";
		}
	}

	public String writeImage(Paintable paintable, OutputStream os, String fileType, Object settings) {
		BufferedImage newImage = null;
		try {
			BufferedImage image;
			// An image-backed paintable is encoded directly, so newImage stays null and nothing
			// was checked out for it.
			if (paintable instanceof BufferedImagePaintable) {
				image = ((BufferedImagePaintable) paintable).image;
			} else {
				// ARGB keeps the alpha of whatever the paintable leaves unpainted.
				newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(),
						BufferedImage.TYPE_INT_ARGB, true);
				image = newImage;
				Graphics2D g = image.createGraphics();
				g.setRenderingHints(VisualComponent.qualityHints);
				paintable.paint(g, true);
				g.dispose();
			}
			boolean transparency = true;
			// Transparency stays on for any other settings object, including null, and whenever no
			// roaming preferences are loaded.
			if ("pngimagetoolkit".equals(settings) && PreferenceManager.roaming != null)
				transparency = PreferenceManager.roaming.getBoolean("pngimagetoolkit.transparency", true);
			if (!transparency) {
				// An RGB copy has no alpha: the white fill is drawn first, so transparent pixels
				// come out white and partly transparent ones are blended onto white.
				BufferedImage flat = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = flat.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
				g.drawImage(image, 0, 0, null);
				g.dispose();
				image = flat;
			}
			ImageIO.write(image, "png", os);
			os.flush();
			// Null signals success to the caller; any exception instead becomes a message naming
			// the exception class.
			return null;
		} catch (Exception e) {
			ErrorManager.println(e);
			return new StringBuffer("The png image could not be exported, because a ").append(e.getClass().getName())
					.append(" exception occurred.  Please see the error log for more details.").toString();
		} finally {
			// Pairs with checkoutImage above and runs on both success and failure.
			ImageUtilities.checkinImage(newImage);
		}
	}
}
