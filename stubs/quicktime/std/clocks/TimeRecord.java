/*
 * Stand-in for QuickTime for Java's quicktime.std.clocks.TimeRecord: a time value
 * in a given time scale.
 */
package quicktime.std.clocks;

import quicktime.QTException;
import quicktime.QTObject;

public class TimeRecord extends QTObject {
	private final int scale;
	private final long value;

	public TimeRecord(int scale, long value) throws QTException {
		this.scale = scale;
		this.value = value;
	}

	public int getScale() {
		return scale;
	}

	public long getValue() {
		return value;
	}
}
