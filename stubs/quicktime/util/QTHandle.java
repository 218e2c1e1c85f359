/*
 * Stand-in for QuickTime for Java's quicktime.util.QTHandle: a block of bytes
 * that QuickTime calls hand to each other.
 */
package quicktime.util;

import quicktime.QTObject;

public class QTHandle extends QTObject {
	/** The bytes; null while a handle of a known size has not been touched yet. */
	protected byte[] bytes;
	private int size;

	public QTHandle() {
		this(0, true);
	}

	/** A handle of the given size; its bytes are made when first used. */
	public QTHandle(int size, boolean clear) {
		this.size = Math.max(0, size);
	}

	public QTHandle(byte[] data) {
		bytes = data == null ? new byte[0] : (byte[]) data.clone();
		size = bytes.length;
	}

	protected byte[] bytes() {
		if (bytes == null || bytes.length != size) {
			byte[] b = new byte[size];
			if (bytes != null) System.arraycopy(bytes, 0, b, 0, Math.min(b.length, bytes.length));
			bytes = b;
		}
		return bytes;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = Math.max(0, size);
		if (bytes != null) bytes();
	}

	public byte[] getBytes() {
		return (byte[]) bytes().clone();
	}

	public void copyToArray(int offset, byte[] dest, int destOffset, int length) {
		System.arraycopy(bytes(), offset, dest, destOffset, length);
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) {
		if (offset + length > size) setSize(offset + length);
		System.arraycopy(src, srcOffset, bytes(), offset, length);
	}
}
