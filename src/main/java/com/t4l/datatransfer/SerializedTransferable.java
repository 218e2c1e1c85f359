package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Offers a serializable object in the flavor
 * <code>application/x-java-serialized-object</code> of its class.
 * <P>The object is serialized when this is made, so later changes to the original do
 * not reach the clipboard, and each paste gets a fresh copy of it.
 */
public class SerializedTransferable implements Transferable, ClipboardOwner {
	DataFlavor flavor;
	byte[] data;

	/** @throws IOException if the object cannot be serialized. */
	public SerializedTransferable(Serializable object) throws IOException {
		// This flavor's MIME type is application/x-java-serialized-object for this class, so only
		// the same class matches. The class name is its readable name.
		flavor = new DataFlavor(object.getClass(), object.getClass().getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(out);
		objOut.writeObject(object);
		// Closing flushes the object stream; taking the bytes before that could miss buffered
		// data.
		objOut.close();
		data = out.toByteArray();
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { flavor };
	}

	public boolean isDataFlavorSupported(DataFlavor f) {
		return flavor.equals(f);
	}

	public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(f))
			throw new UnsupportedFlavorException(f);
		// Every call deserializes a new copy, so pastes never share one object.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			// ClassNotFoundException is not allowed by getTransferData, so it is wrapped in an
			// IOException that keeps the cause.
			IOException e2 = new IOException(e.getMessage());
			e2.initCause(e);
			throw e2;
		} finally {
			// The stream is closed on both the success and failure paths.
			in.close();
		}
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
