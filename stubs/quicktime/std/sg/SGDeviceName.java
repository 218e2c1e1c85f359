/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGDeviceName: the name of a
 * capture device.
 */
package quicktime.std.sg;

public class SGDeviceName {
	public String mName;

	public SGDeviceName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
