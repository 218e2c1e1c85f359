/*
 * Stand-in for QuickTime for Java's quicktime.std.sg.SGVideoChannel: a camera
 * channel whose one device gives blank (black) frames of the size asked.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class SGVideoChannel extends SGChannel {
	/** The name of the one stand-in camera. */
	public static final String DEVICE_NAME = "Blank camera";

	private QDRect bounds = new QDRect(320, 240);

	public SGVideoChannel(SequenceGrabber grabber) throws QTException {
		super(grabber, 0x76696465, DEVICE_NAME); // 'vide'
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		this.bounds = bounds;
	}

	public QDRect getBounds() {
		return bounds;
	}
}
