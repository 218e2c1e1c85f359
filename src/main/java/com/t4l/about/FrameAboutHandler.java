/*
 * Keeps one static registry of frames and tracks which window was last activated, so an About
 * request reaches only the handler whose frame is foremost. Each constructor registers its frame
 * once with a shared activation listener, and passing isForeground marks that frame foremost at
 * once. A request is forwarded to the listener and the dialog handler only when this handler's
 * frame matches.
 */
package com.t4l.about;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
* An About Handler that tracks frames and only responds when
* its frame is the foremost one.
*/
public class FrameAboutHandler implements AboutDialogHandler
{
	/**
	 * Shared by every instance; the contains check keeps the listener from being attached twice to
	 * one frame.
	 */
	private static Vector frames = new Vector();
	/**
	 * Static, so it is one value for all handlers; activation events and isForeground constructors
	 * overwrite it.
	 */
	private static Window foremost = null;
	private static WindowListener windowListener = new WindowAdapter()
																	{
																		public void windowActivated(WindowEvent evt)
																		{ foremost = evt.getWindow(); }
																	};

	private ActionListener listener;
	private Frame frame;
	AboutDialogHandler dialogHandler;

	public boolean isForemost()
	{
		if (frame == foremost)
		return (true);
		else
		return (false);
	}

	/**
	 * Leaves dialogHandler null, so a request reaches only the listener.
	 */
	public FrameAboutHandler(Frame frame, ActionListener listener, boolean isForeground)
	{
		this.frame = frame;
		this.listener = listener;
		if (!frames.contains(frame))
		{
			frame.addWindowListener(windowListener);
			frames.add(frame);
		}

		if (isForeground)
		foremost = frame;
	}

	/**
	 * Leaves listener null, so a request reaches only the dialog handler.
	 */
	public FrameAboutHandler(Frame frame, AboutDialogHandler dialogHandler, boolean isForeground)
	{
		this.frame = frame;
		this.dialogHandler = dialogHandler;
		if (!frames.contains(frame))
		{
			frame.addWindowListener(windowListener);
			frames.add(frame);
		}

		if (isForeground)
		foremost = frame;
	}

	public void aboutDialogRequested()
	{
		if (foremost == frame)
		{
			if (listener != null)
			{ listener.actionPerformed(new ActionEvent(listener, 0, "preferencesSelected")); }
	
			if (dialogHandler != null)
			{ dialogHandler.aboutDialogRequested(); }
		}

		return;
	}
}
