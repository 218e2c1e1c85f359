/*
 * Puts an object on the clipboard by reference. storeObject keeps the object in a static table
 * under a new counter value and returns a stream holding that value as four big-endian bytes. A
 * reader passes the stream to retrieveObject, which rereads the key and looks the object up.
 * lostOwnership removes this transfer's entry once the clipboard holds something else.
 */
package com.t4l.datatransfer;

import com.t4l.io.MiscIO;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class JavaObjectTransferable implements Transferable, ClipboardOwner {
	public static String JVM_TRANSFER_NAME = "application/x-java-custom-jvm-transfer"; //$NON-NLS-1$
	/**
	 * Maps Integer keys to stored objects; the table is shared by every instance and every reader
	 * in this JVM.
	 */
	protected static Hashtable savedObjects = new Hashtable();
	protected static int tableCtr = 0;
	public static InputStream storeObject(Object object) {
		synchronized (savedObjects) {
			tableCtr++;
			// The counter and the put happen under the same lock, so each stored object gets a
			// distinct key.
			savedObjects.put(new Integer(tableCtr), object);
			if (object instanceof java.awt.image.BufferedImage) {
				((java.awt.image.BufferedImage) object).flush();
			}
			int id = tableCtr;
			byte[] bytes = new byte[4];
			for (int index = 0; index < bytes.length; index++) {
				// Writes the key high byte first, so id 258 gives bytes 0, 0, 1, 2.
				bytes[index] = (byte) ((id >> ((bytes.length - 1 - index) * 8)) & 0xff);
			}
			return new ByteArrayInputStream(bytes);
		}
	}
	/**
	 * Removes one stored entry for the object from savedObjects.
	 */
	public static void removeObject(Object object) {
		synchronized (savedObjects) {
			savedObjects.values().remove(object);
		}
	}
	public static Object retrieveObject(InputStream in) throws IOException {
		return savedObjects.get(readKey(in));
	}
	private static Integer readKey(InputStream in) throws IOException {
		// Rewinds to the start, because the same stream is handed out on every request and may
		// already have been read. For a ByteArrayInputStream that has not been marked, reset
		// returns to position zero.
		in.reset();
		int read = 0;
		int id = 0;
		while (read != -1) {
			read = in.read();
			if (read != -1) {
				// Rebuilds the big-endian key: bytes 0, 0, 1, 2 give ((0*256+0)*256+1)*256+2 =
				// 258.
				id = (id * 256) + read;
			}
		}
		return new Integer(id);
	}
	/**
	 * Holds the single JVM transfer flavor this transferable offers.
	 */
	DataFlavor[] array = new DataFlavor[1];
	java.io.InputStream stream;
	public JavaObjectTransferable(Object o) {
		String className = o.getClass().getName();
		className = MiscIO.replaceText(className, "[L", ""); //$NON-NLS-1$ //$NON-NLS-2$
		className = MiscIO.replaceText(className, ".", ""); //$NON-NLS-1$ //$NON-NLS-2$
		DataFlavor desiredFlavor = new DataFlavor(JVM_TRANSFER_NAME, "JVM Object Transfer"); //$NON-NLS-1$
		array[0] = desiredFlavor;
		stream = storeObject(o);
	}
	public Object getTransferData(DataFlavor flav)
			throws UnsupportedFlavorException {
		if (flav.equals(array[0])) {
			// The same stream object is returned every time; readKey resets it before reading.
			return stream;
		} else {
			throw new UnsupportedFlavorException(flav);
		}
	}
	public DataFlavor[] getTransferDataFlavors() {
		return array;
	}
	public boolean isDataFlavorSupported(DataFlavor d) {
		if (d == null) {
			return false;
		}
		if (d.equals(array[0])) { // C'est celui qu'on transfert !
			return true;
		} else {
			return false;
		}
	}

	public void lostOwnership(Clipboard sysClip, Transferable T) {
		try {
			// Removed by this transfer's id, not by value: the same object copied again has a
			// newer entry that the clipboard still needs.
			savedObjects.remove(readKey(stream));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}// end JavaObjectTransferable
