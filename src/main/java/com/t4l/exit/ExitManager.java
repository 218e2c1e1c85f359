package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

//	ExitManager is a class to manage exiting
//  It hides the details of exiting on the different platforms

public class ExitManager							//	<<Utility class>>
{
	static Strings strings = new Strings("com/t4l/exit/exitresources");
	public static Action addExitHandler()
	{
		KeyStroke acc = null;
		// Only Windows gets Alt+F4 as the default shortcut; elsewhere the exit action has no
		// accelerator.
		if (OSTricks.usingWindows)
			acc = KeyStroke.getKeyStroke(KeyEvent.VK_F4, KeyEvent.ALT_MASK);

		return addExitHandler(new ExitHandler()
			{
				public void exit()
					{ WindowManager.tryToQuit(true, false); }
			}, acc);
	}

	//  If this method can add the exit handler by itself, then it returns null
	//  Otherwise it returns an Action that the caller must use
	public static Action addExitHandler(final ExitHandler h, KeyStroke shortcut)
	{
		// The 1.4.1 quit handler is tried before the 1.3.1 one. Throwable is caught so that a
		// missing com.apple class (an Error, not an Exception) falls through to the next option.
		try
		{
			new Mac141QuitHandler(h);
			// Null tells the caller that the system Quit menu already routes to the handler, so no
			// Exit menu item is needed.
			return null;
		}
		catch (Throwable e)
		{
			try
			{
				new Mac131QuitHandler(h);
				return null;
			}
			catch (Throwable e2)
			{
//				Neither Mac quit handler is available, so create an Action with the right stuff
				Action exitAction = new AbstractAction()
					{
						public void actionPerformed(ActionEvent e)
						 { h.exit(); }
					};
				exitAction.putValue(Action.NAME, strings.get("exit"));
				if (shortcut != null)
					exitAction.putValue(Action.ACCELERATOR_KEY, shortcut);
				return exitAction;
			}
		}
	}
}
