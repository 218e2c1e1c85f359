/*
 * Offers an AWT Image on the clipboard as encoded image bytes. The constructor picks one writable
 * format for the platform and records its flavor, plus a Mac TIFF flavor when one exists.
 * getTransferDataFlavors and isDataFlavorSupported report that list, and getTransferData encodes
 * the image on each request into a byte stream of the requested format. The shared image field is
 * cleared when clipboard ownership is lost.
 */
package com.t4l.datatransfer;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class ImageTransferable implements Transferable, ClipboardOwner {
	static boolean debugging = true;
	private static java.lang.Class javaImageClass;
	public static DataFlavor imageFlavor;

	public static String[] macIdealTypes = {
													"png", //$NON-NLS-1$
													"jpg", //$NON-NLS-1$
													"tiff", //$NON-NLS-1$
	};
	public static String[] pcIdealTypes = {
													"png", //$NON-NLS-1$
													"bmp", //$NON-NLS-1$
													"jpg", //$NON-NLS-1$
	};

	static DataFlavor oldMacTiffFlavor;
	DataFlavor bitmapFlavor;
	static {
		try {
			javaImageClass = Class.forName("java.awt.Image");
		} catch (Exception e) {
			System.err.println("Serious error: the class \"java.awt.image\" was not found!"); //$NON-NLS-1$
			e.printStackTrace();
		}
		// If Class.forName failed above, javaImageClass is still null when this flavor is built.
		imageFlavor = new DataFlavor(javaImageClass, "AWT Image");//$NON-NLS-1$
		// May be null; the constructor adds it only when it is not.
		oldMacTiffFlavor = ClipboardManager.getMacFlavor("TIFF");//$NON-NLS-1$
	}
	Vector supportedFlavors = new Vector(); // list of
													// java.awt.datatransfer.DataFlavor
	private Image image;

	/** creates a new object */
	public ImageTransferable(Image parPicture) {
		image = parPicture;
		try {
			String[] idealTypes;
			// Any os.name containing "mac", in any case, selects the Mac list; every other system
			// uses the PC list.
			if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) { //$NON-NLS-1$ //$NON-NLS-2$
				idealTypes = macIdealTypes;
			} else {
				idealTypes = pcIdealTypes;
			}
			// Only the first writable type is offered. If none is writable, idealTypes[0] throws,
			// the catch logs it, and the object offers no flavors at all.
			idealTypes = ImageUtilities.isolateWriteableTypes(idealTypes);
			String[] chosenType = {
										idealTypes[0]
			};
			String[] mimeTypes = ImageUtilities.convertFileTypesToMimeTypes(chosenType);
			DataFlavor flavor = new DataFlavor(mimeTypes[0], getHumanName(mimeTypes[0]));
			supportedFlavors.add(flavor);
			if (oldMacTiffFlavor != null) {
				supportedFlavors.add(oldMacTiffFlavor);
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}
	/**
	 * Uses the MIME type itself as the flavor's human-readable name.
	 */
	public String getHumanName(String mimeType) {
		return mimeType;
	}
	/** An array of supported flavors */
	public synchronized DataFlavor[] getTransferDataFlavors() {
		if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
			for (int index = 0; index < supportedFlavors.size(); index++) {
				System.out.println(new StringBuffer("supportedFlavors(").append(index).append("): ").append(supportedFlavors.get(index)).toString());
			}
		}
		return (DataFlavor[]) supportedFlavors.toArray(new DataFlavor[supportedFlavors.size()]);
	}
	/** Returns true if flavor is supported */
	public boolean isDataFlavorSupported(DataFlavor parFlavor) {
		for (int index = 0; index < supportedFlavors.size(); index++) {
			if (parFlavor.equals(supportedFlavors.get(index))) {
				return true;
			}
		}
		return false;
	}

	public synchronized Object getTransferData(DataFlavor parFlavor) throws UnsupportedFlavorException {
		// imageFlavor is answered with the Image itself even though it is not in supportedFlavors,
		// so only callers that ask for it directly get it.
		if (parFlavor.equals(imageFlavor)) {
			return image;
		} else if (supportedFlavors.contains(parFlavor)) {
			long timeStarted = System.currentTimeMillis();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// "????" means the MIME type is not of the Mac ostype form, so the suffix comes from
			// the ordinary MIME-to-file-type conversion instead.
			String suffix = ImageTransferableToolkit.getMacFileType(parFlavor.getMimeType());
			if (suffix.equals("????")) { //$NON-NLS-1$
				suffix = ImageUtilities.convertMimeTypeToFileType(parFlavor.getMimeType());
			}
			if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
				System.out.println(new StringBuffer("Writing image type \"").append(suffix).append("\"").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The image is re-encoded on every call. writeImage reports failure through a non-null
			// message rather than an exception, and that message becomes a RuntimeException only
			// after the stream is closed.
			String writeError = ImageUtilities.writeImage(ImageUtilities.createBufferedImage(image), os, suffix, null);
			try {
				os.close();
			} catch (Exception e) {
				System.err.println("The image could not be written, because an error occurred when converting the image to byte data."); //$NON-NLS-1$
				ErrorManager.println(e);
				return null;
			}
			if (writeError != null) {
				throw new java.lang.RuntimeException(writeError);
			}
			byte[] bytes;
			bytes = os.toByteArray();
			// Each call returns a fresh stream over a new byte array, so readers never share a
			// read position.
			return new ByteArrayInputStream(bytes);
		}

		throw new UnsupportedFlavorException(imageFlavor);
	}
	/**
	 * Drops the image held by the transferable passed in, which must be an ImageTransferable, so
	 * later requests for imageFlavor return null.
	 */
	public void lostOwnership(Clipboard parClipboard, Transferable t) {
		((ImageTransferable) t).image = null;
	}
}
