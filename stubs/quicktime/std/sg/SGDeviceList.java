/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGDeviceList: the capture
 * devices of a channel.
 */
package quicktime.std.sg;

import quicktime.std.StdQTException;

public class SGDeviceList {
	private final SGDeviceName[] names;

	SGDeviceList(String[] names) {
		this.names = new SGDeviceName[names.length];
		for (int i = 0; i < names.length; i++) this.names[i] = new SGDeviceName(names[i]);
	}

	public int getCount() {
		return names.length;
	}

	public SGDeviceName getDeviceName(int index) throws StdQTException {
		if (index < 0 || index >= names.length) throw new StdQTException("No device " + index, -50);
		return names[index];
	}
}
