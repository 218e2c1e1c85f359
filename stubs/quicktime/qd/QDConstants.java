/*
 * Stand-in for QuickTime for Java's quicktime.qd.QDConstants: the pixel format
 * codes that the code compares against.
 */
package quicktime.qd;

public interface QDConstants {
	int k24RGBPixelFormat = 24;
	int k32ARGBPixelFormat = 32;
	int k24BGRPixelFormat = 0x32344247; // '24BG'
	int k32BGRAPixelFormat = 0x42475241; // 'BGRA'
	int k32ABGRPixelFormat = 0x41424752; // 'ABGR'
	int k32RGBAPixelFormat = 0x52474241; // 'RGBA'
}
