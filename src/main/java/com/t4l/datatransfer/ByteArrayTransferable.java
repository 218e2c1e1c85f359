/*
 * Offers one byte array under two flavors. The flavor built from the given MIME type string
 * delivers a fresh ByteArrayInputStream on each request. The custom byte[] flavor delivers the
 * array itself.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.util.HashSet;

public class ByteArrayTransferable implements Transferable {

	byte[] array;
	String mimeType;
	HashSet set;
	DataFlavor inputStreamFlavor, customFlavor;

	public ByteArrayTransferable(byte[] array, String mimeType) {
		this.array=array;
		this.mimeType=mimeType;

		set = new HashSet();
		try {
			inputStreamFlavor = new DataFlavor(mimeType);
			set.add(inputStreamFlavor);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		customFlavor = new DataFlavor(array.getClass(), "Byte Array") {
			// Reports the whole MIME string as the primary type.
			public String getPrimaryType() {
				return mimeType;
			}
		};
		set.add(customFlavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// the MIME type flavor delivers a stream, the custom flavor the array itself
		if (flavor.equals(inputStreamFlavor)) return new ByteArrayInputStream(array);
		else if (flavor.equals(customFlavor)) return array;
		else throw new UnsupportedFlavorException(flavor);
	}

	public DataFlavor[] getTransferDataFlavors() {
		return (DataFlavor[])set.toArray(new DataFlavor[set.size()]);
	}

	/**
	 * Membership depends on DataFlavor equality, the same test getTransferData uses.
	 */
	public boolean isDataFlavorSupported(DataFlavor dataFlavor) {
		return set.contains(dataFlavor);
	}
}
