/*
 * Stand-in for QuickTime for Java's quicktime.util.QTUtils: four-character code
 * conversions and memory housekeeping.
 */
package quicktime.util;

public class QTUtils {
	private QTUtils() {
	}

	/** Packs the first four characters of a code such as "MooV" into an int. */
	public static int toOSType(String code) {
		int out = 0;
		for (int i = 0; i < 4; i++) {
			char c = i < code.length() ? code.charAt(i) : ' ';
			out = (out << 8) | (c & 0xFF);
		}
		return out;
	}

	/** Unpacks an int into its four-character code. */
	public static String fromOSType(int code) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++) c[i] = (char) ((code >>> (24 - 8 * i)) & 0xFF);
		return new String(c);
	}

	public static void reclaimMemory() {
		System.gc();
	}
}
