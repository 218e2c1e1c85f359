package com.t4l.mac.jni;

/**
 * The native Mac calls, in the library "MacIO" (libMacIO.jnilib).  The library is loaded when
 * this class is first used; its callers reach it only on a Mac, and treat a missing library
 * (an <code>UnsatisfiedLinkError</code>) as "not available".
 */
public class MacIO {
	static {
		// If the library is missing, the first use of this class throws UnsatisfiedLinkError;
		// later uses throw NoClassDefFoundError instead.
		System.loadLibrary("MacIO");
	}

	/**
	 * Writes the Finder icon of a file, as TIFF data, into <code>data</code>.
	 * @return the number of bytes written
	 */
	public static native int getIcon(String path, byte[] data);

	/** Starts listening to the tablet. */
	public static native void tabletStartup();

	/**
	 * Reads the latest tablet packet into <code>packet</code> (x, y, z, pressure (0 to 1),
	 * tilt x, tilt y).
	 * @return a negative number if there is no packet
	 */
	public static native int getTabletPacket(float[] packet);
}
