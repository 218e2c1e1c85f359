package com.t4l.datatransfer;

import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.TreeSet;

/**
* A toolkit for supporting images under Windows JDK 1.4.1
*/
public class ClipboardJ141ImageToolkit extends AbstractTransferableToolkit {
	/**
	* Constructor.
	*/
	public ClipboardJ141ImageToolkit() {
		// The local is never read; the constructor has no effect beyond the superclass
		// constructor.
		DataFlavor j141Flavor = DataFlavor.imageFlavor;
	}
	
	//keep a record of the fact that we're on Windows
	/**
	* Is the current OS a MS Windows version?
	*/
	public static boolean usingWindows = (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1);
	
	/* (non-Javadoc)
	 * @see com.t4l.datatransfer.TransferableToolkit#decodeTransferable(java.awt.datatransfer.Transferable, java.lang.String[])
	 */
	public Object decodeTransferable(Transferable t, String[] limitToThese) throws Exception {
		// Callers pass one type at a time, so this toolkit only answers when that type is the
		// image type.
		if(!supportsPreferredType(limitToThese, ClipboardManager.TYPE_IMAGE))
			return null;
		// Off Windows every request returns null, even when the transferable carries an image
		// flavor.
		if(usingWindows) {
			DataFlavor[] flavors = t.getTransferDataFlavors();
			for(int i = 0; i < flavors.length; i++) {
				if(flavors[i].equals(DataFlavor.imageFlavor)) {
					//by Java library, we have a class Image
					Image im = (Image)t.getTransferData(DataFlavor.imageFlavor);
					//now convert it to ensure that we can cast it to a BufferedImage
					BufferedImage bim = ImageUtilities.createBufferedImage(im);
					// When createBufferedImage hands back the same object, the image is redrawn
					// into a fresh ARGB buffer of the same size. Callers then always get a new
					// TYPE_INT_ARGB image, detached from the clipboard's own buffer.
					if(bim == im) {
						//the image was already a BufferedImage;
						//copy it into a new ARGB BufferedImage
						BufferedImage argbCopy = new BufferedImage(bim.getWidth(), bim.getHeight(), BufferedImage.TYPE_INT_ARGB);
						// Drawing at 0,0 on a canvas of identical width and height copies every
						// pixel with no scaling.
						Graphics2D g2d = argbCopy.createGraphics();
						g2d.drawImage(bim, 0, 0, null);
						g2d.dispose();
						bim = argbCopy;
					}
					// Returns at the first image flavor; any later flavors are not looked at.
					return bim;
				}
			}
			//if we found no matches, we'll never find a match
			return null;
		}
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see com.t4l.datatransfer.TransferableToolkit#getSupportingClassNames(java.awt.datatransfer.DataFlavor[])
	 */
	public Set getSupportingClassNames(DataFlavor[] flavors) {
		//we don't rely on classes, so no classes in the list.
		return new TreeSet();
	}

	/* (non-Javadoc)
	 * @see com.t4l.datatransfer.TransferableToolkit#encodeTransferable(java.lang.Object)
	 */
	public Transferable encodeTransferable(Object object) {
		// Only Image instances are encoded; anything else gives null, which
		// CombinedTransferable.addTransferable ignores.
		if(object instanceof Image)
			return new ImageTransferable141((Image)object);
		return null;
	}

}
