/*
 * Stand-in for QuickTime for Java's quicktime.util.RawEncodedData: raw bytes,
 * such as the pixels of a PixMap.
 */
package quicktime.util;

public class RawEncodedData extends QTHandle {
	public RawEncodedData(byte[] data) {
		super(data);
	}
}
