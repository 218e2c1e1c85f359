package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Set;

/**
 * Converts between objects and Transferables for one family of data formats; callers may try each
 * toolkit in turn.
 */
public interface TransferableToolkit {
	/**
	 * returns a transferable object. returns null if this encoder does not support this
	 * object
	 */
	public Transferable encodeTransferable(Object o) throws Exception;
	/** returns an object contained in the transferable. */
	public Object decodeTransferable(Transferable t, String[] preferredTypes) throws Exception;
	/**
	 * returns the names of the classes this toolkit might be able to receive.
	 */
	public Set getSupportingClassNames(DataFlavor[] parFlavors);
}
