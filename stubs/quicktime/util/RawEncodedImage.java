/*
 * Stand-in for QuickTime for Java's quicktime.util.RawEncodedImage: the bytes of
 * one compressed frame, written straight into the handle it was made from.
 */
package quicktime.util;

public class RawEncodedImage extends QTHandle {
	private final QTHandle handle;

	private RawEncodedImage(QTHandle handle) {
		this.handle = handle;
	}

	public static RawEncodedImage fromQTHandle(QTHandle handle) {
		return new RawEncodedImage(handle);
	}

	public int getSize() {
		return handle.getSize();
	}

	public byte[] getBytes() {
		return handle.getBytes();
	}

	public void copyToArray(int offset, byte[] dest, int destOffset, int length) {
		handle.copyToArray(offset, dest, destOffset, length);
	}

	public void copyFromArray(int offset, byte[] src, int srcOffset, int length) {
		handle.copyFromArray(offset, src, srcOffset, length);
	}
}
