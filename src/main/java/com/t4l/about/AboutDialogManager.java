package com.t4l.about;

import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
* Class for managing about dialogs and their interactions with Macs.
*/
public class AboutDialogManager
{
	private static final String BUNDLE_NAME = "com.t4l.about.resources.messages"; //$NON-NLS-1$

	/** String resources. */
	protected static Strings strings = new Strings(BUNDLE_NAME);

	/**
	* Set up an About dialog for a JFrame, showing the image, the optional
	* lower component and the text.
	* 
	* @return A <code>JMenuItem</code> for the About action, or
	* <code>null</code> if the Mac About menu handles it.
	*/
	public static JMenuItem createAboutMenuItem(JFrame host, BufferedImage bi, JComponent lower, String aboutName, String windowName, String explanation)
	{
		// The handler is created as the foreground frame, so it answers About requests until
		// another tracked frame is activated.
		FrameAboutHandler h =
		   new FrameAboutHandler(host, new SimpleAboutDialogHandler(host, bi,
		                                                            lower, windowName,
		                                                            explanation),
		                         true);

		Action aboutAction =
		   addAboutDialogHandler(h, aboutName);

		// A null result means a Mac About menu took over, so no menu item is needed.
		if (aboutAction != null)
		{ return (new JMenuItem(aboutAction)); }
		else
		{ return (null); }
	}

	/**
	* Makes a framed Mac OS aware of the About Mac OS menu item, or
	* adds an action for the About behavior.
	*/
	public static Action addAboutDialogHandler(AboutDialogHandler h, String name)
	{
		// Tries the newer Mac hook first, then the older one; each throws an Error when the Apple
		// classes are missing.
		try
		{
			new Mac141AboutHandler(h);
		}
		catch (Throwable t)
		{
			try
			{
				new Mac131AboutHandler(h);
			}
			catch (Throwable t2)
			{
				// Neither Mac hook is available, so an Action is returned for an ordinary menu
				// item to trigger.
				Action act = new AbstractAction()
				{
					public void actionPerformed(ActionEvent evt)
					{ h.aboutDialogRequested(); }
				};

				act.putValue(Action.NAME, name);

				return (act);
			}
		}

		//No Action to hook up, so return nothing
		return (null);
	}
}
