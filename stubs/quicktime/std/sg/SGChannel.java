/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGChannel: a capture channel
 * of a SequenceGrabber with one stand-in device and no settings dialog.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

public abstract class SGChannel extends Component {
	private final String deviceName;
	private int usage;

	SGChannel(SequenceGrabber grabber, int subType, String deviceName) throws QTException {
		super(0x73676368, subType); // 'sgch'
		this.deviceName = deviceName;
		grabber.addChannel(this);
	}

	public SGDeviceList getDeviceList(int selectionFlags) throws StdQTException {
		return new SGDeviceList(new String[] { deviceName });
	}

	public void setDevice(String name) throws StdQTException {
		if (!deviceName.equals(name)) throw new StdQTException("No device " + name, -50);
	}

	public SGDeviceName getDataSourceName() throws StdQTException {
		return new SGDeviceName(deviceName);
	}

	/** Bit 1 (seqGrabRecord) records, bit 2 previews. */
	public void setUsage(int usage) throws StdQTException {
		this.usage = usage;
	}

	public int getUsage() {
		return usage;
	}

	/** There is no settings dialog for the stand-in device. */
	public void settingsDialog() throws QTException {
	}
}
