package com.t4l.datatransfer;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Offers an image in the standard Java image flavor (<code>DataFlavor.imageFlavor</code>),
 * which the system clipboard turns into the platform's own picture format.
 */
public class ImageTransferable141 implements Transferable, ClipboardOwner {
	Image image;

	public ImageTransferable141(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// Only the standard image flavor is offered.
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		// The image is handed out as held, not copied, so changes made to it after copying show up
		// in the paste.
		return image;
	}

	/**
	 * There is nothing to release when another owner takes the clipboard.
	 */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
