package com.t4l.prefs;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Sends a preferences request to the listener of whichever registered frame was most recently
 * activated. All instances share one window listener, one frame list and one foremost window. As a
 * result, preferencesRequested acts only in the instance whose frame is foremost. A frame is
 * registered once, no matter how many handlers wrap it.
 */
public class FramePreferenceHandler implements PreferenceHandler {
	private static Vector frames = new Vector();
	private static Window foremost = null;
	private static WindowListener windowListener = new WindowAdapter() {
		public void windowActivated(WindowEvent e) {
			foremost = e.getWindow();
		}
	};
	public boolean isForemost() {
		if (frame == foremost)
			return true;
		return false;
	}
	private ActionListener listener;
	private Frame frame;
	public FramePreferenceHandler(Frame frame, ActionListener listener, boolean makeForemostNow) {
		this.frame = frame;
		this.listener = listener;
		if (!frames.contains(frame)) {
			frame.addWindowListener(windowListener);
			frames.add(frame);
		}
		if (makeForemostNow)
			foremost = frame;
	}
	public void preferencesRequested() {
		if (foremost != frame)
			return;
		// The event's source is the listener itself, with ID 0 and the command
		// "preferencesSelected".
		listener.actionPerformed(new ActionEvent(listener, 0, "preferencesSelected"));
	}
}
