/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGSoundChannel: a microphone
 * channel whose one device records silence.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class SGSoundChannel extends SGChannel {
	/** The name of the one stand-in microphone. */
	public static final String DEVICE_NAME = "Silent microphone";

	private float volume = 1;

	public SGSoundChannel(SequenceGrabber grabber) throws QTException {
		super(grabber, 0x736F756E, DEVICE_NAME); // 'soun'
	}

	public void setVolume(float volume) throws StdQTException {
		this.volume = volume;
	}

	public float getVolume() {
		return volume;
	}
}
