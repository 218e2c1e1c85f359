/*
 * Turns clipboard contents into an AWT Image and wraps Images for copying. decodeTransferable
 * first collects stream-based flavors it might read, and tries any plain-text flavor as an http
 * URL to an image. The collected flavors are then ordered by sortFlavors and read one by one until
 * an image decodes. getMacFileType and getFileType turn a flavor's MIME type into the file type
 * name that ImageUtilities reads, and ImageTransferable also calls getMacFileType when encoding.
 */
package com.t4l.datatransfer;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class ImageTransferableToolkit extends AbstractTransferableToolkit {
	/**
	 * Prefix of MIME types that carry a Mac four-character type as a hex number.
	 */
	static String mac_os_crap = "application/x-mac-ostype-"; //$NON-NLS-1$
	static Class inputStreamClass;
	static {
		try {
			inputStreamClass = Class.forName("java.io.InputStream"); //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "????" for any MIME type without the prefix. Otherwise the hex text before the first
	 * ';', which must be present, is parsed into an int whose four bytes, high to low, become
	 * characters. For example, the prefix followed by "41424344;" gives 0x41424344, then bytes 41
	 * 42 43 44, then "ABCD", which is lowercased to "abcd".
	 */
	public static String getMacFileType(String mimeType) {
		String fileType = "????"; //$NON-NLS-1$
		String gibberish;
		if (mimeType.startsWith(mac_os_crap)) {
			gibberish = mimeType.substring(mac_os_crap.length());
			gibberish = gibberish.substring(0, gibberish.indexOf(";")); //$NON-NLS-1$
			int code = Integer.parseInt(gibberish.trim(), 16);
			byte[] type = new byte[4];
			type[3] = (byte) (code & 0xFF);
			type[2] = (byte) ((code >> 8) & 0xFF);
			type[1] = (byte) ((code >> 16) & 0xFF);
			type[0] = (byte) ((code >> 24) & 0xFF);
			fileType = new String(type).toLowerCase();
		}
		return fileType;
	}
	public synchronized Object decodeTransferable(Transferable t, String[] preference) throws Exception {
		// Returns null at once when the caller's preferences do not include images.
		if (!supportsPreferredType(preference, "image")) //$NON-NLS-1$
		{
			return null;
		}
		DataFlavor[] flavors = t.getTransferDataFlavors();
		DataFlavor df;
		Vector likeableFlavors = new Vector();
		for (int index = 0; index < flavors.length; index++) {
			String fileType = getMacFileType(flavors[index].getMimeType());
			try {
				// The representation class is matched by name, so any flavor whose default class
				// name contains java.io.InputStream is considered.
				if (flavors[index].getDefaultRepresentationClassAsString().indexOf("java.io.InputStream") != -1) //$NON-NLS-1$
				{

					if (flavors[index].getPrimaryType().equals("image") || ImageUtilities.supportsReadingFileType(fileType)) //$NON-NLS-1$
					{
						likeableFlavors.add(flavors[index]);
					}
				} else if (flavors[index].equals(DataFlavor.stringFlavor)) {
					String string;
					string = (String) t.getTransferData(flavors[index]);
					if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
						System.err.println(new StringBuffer("Decoding a string: \"").append(string).append('"')
								.toString());
					}
					try {
						// A string beginning with http:/ is downloaded and decoded using the URL's
						// suffix as the type; a decoded image is returned at once, ahead of every
						// stream flavor.
						if ((string != null) && string.startsWith("http:/")) //$NON-NLS-1$
						{
							byte[] data;
							data = MiscIO.readInputStream(new URL(string).openStream(), null, -1);
							Image image = ImageUtilities.createImage(data, MiscIO
									.getSuffix(string, false));
							if (image != null) {
								return image;
							}
						}
					} catch (java.lang.Throwable e) {
						ErrorManager.println(e);
					}
				}
			} catch (java.lang.Throwable e) {
				// A failure on one flavor is logged and the scan moves on to the next.
				ErrorManager.println(e);
			}
		}
		// The ordering decides which format wins when several readable ones are offered.
		likeableFlavors = sortFlavors(likeableFlavors);
		for (int index = 0; index < likeableFlavors.size(); index++) {
			df = (DataFlavor) likeableFlavors.get(index);
			String fileType = getMacFileType(df.getMimeType());
			if (!ImageUtilities.supportsReadingFileType(fileType)) {
				fileType = df.getSubType();
			}
			if (fileType.startsWith("x-")) //$NON-NLS-1$
			{
				fileType = fileType.substring("x-".length()); //$NON-NLS-1$
			}
			// isAssignableFrom is tested in both directions, so a flavor whose class is
			// InputStream, a subclass of it or a superclass of it qualifies.
			if (ImageUtilities.supportsReadingFileType(fileType) &&
					(df.getRepresentationClass().isAssignableFrom(inputStreamClass) ||
							inputStreamClass.isAssignableFrom(df.getRepresentationClass()))) {
				InputStream in = (InputStream) t.getTransferData(df);
				byte[] b = MiscIO.readInputStream(in, null, -1);
				Image image = ImageUtilities.createImage(b, fileType);
				if (image != null) {
					// An image that decodes but does not finish loading ends the search with an
					// exception instead of trying the next flavor.
					if (!ImageUtilities.isLoaded(image)) {
						throw new java.lang.RuntimeException("The image could not be loaded."); //$NON-NLS-1$
					}
					return image;
				} else {
					// A null image is only logged, and the loop goes on to the next flavor.
					if (Debugger.getMask(Debugger.CLIPBOARD_MASK)) {
						System.err.println(new StringBuffer("The file format \"").append(fileType).append("\" was not recognized.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

		}

		// Reached when neither a string URL nor a stream flavor produced an image.
		return null;
	}
	/**
	 * Moves every entry out of the given vector, leaving it empty, into a new one: PICT first,
	 * then PNG, then GIF, then the rest in their original order. For example, [gif, tiff, png]
	 * becomes [png, gif, tiff]. Each loop advances the index only when nothing is removed, because
	 * remove shifts later entries down.
	 */
	public static Vector sortFlavors(Vector flavors) {
		Vector bestGuess = new Vector();

		for (int index = 0; index < flavors.size();) {
			String fileType = getFileType((DataFlavor) flavors.get(index));
			if (fileType.equalsIgnoreCase("pict")) //$NON-NLS-1$
			{
				bestGuess.add(flavors.remove(index));
			} else {
				index++;
			}
		}
		for (int index = 0; index < flavors.size();) {
			String fileType = getFileType((DataFlavor) flavors.get(index));
			if (fileType.equalsIgnoreCase("png")) //$NON-NLS-1$
			{
				bestGuess.add(flavors.remove(index));
			} else {
				index++;
			}
		}
		for (int index = 0; index < flavors.size();) {
			String fileType = getFileType((DataFlavor) flavors.get(index));
			if (fileType.equalsIgnoreCase("gif")) //$NON-NLS-1$
			{
				bestGuess.add(flavors.remove(index));
			} else {
				index++;
			}
		}
		for (int index = 0; index < flavors.size();) {
			bestGuess.add(flavors.remove(index));
		}
		return bestGuess;
	}
	/**
	 * Prefers the Mac ostype name when ImageUtilities can read it, otherwise uses the MIME
	 * subtype, and then drops a leading "x-". So image/x-bmp gives "bmp" when the ostype result is
	 * not readable.
	 */
	public static String getFileType(DataFlavor df) {
		String fileType = getMacFileType(df.getMimeType());
		if (!ImageUtilities.supportsReadingFileType(fileType)) {
			fileType = df.getSubType();
		}
		if (fileType.startsWith("x-")) //$NON-NLS-1$
		{
			fileType = fileType.substring("x-".length()); //$NON-NLS-1$
		}
		return fileType;
	}

	/**
	 * Only Images are encoded; anything else yields null.
	 */
	public Transferable encodeTransferable(Object object) throws Exception {
		if (object instanceof java.awt.Image) {
			return new ImageTransferable((Image) object);
		} else {
			return null;
		}
	}
	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set list = new TreeSet(); // list of strings
		for (int index = 0; index < flavors.length; index++) {
			if (flavors[index].getPrimaryType().equals("image")) //$NON-NLS-1$
			{
				String mimeType = flavors[index].getMimeType();
				if (ImageUtilities.supportsReadingFileType(ImageUtilities
						.convertMimeTypeToFileType(mimeType))) {
					list.add("java.awt.Image"); //$NON-NLS-1$
				}
			}
		}
		return list;
	}
}
