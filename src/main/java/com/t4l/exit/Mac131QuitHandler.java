package com.t4l.exit;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;

//	clients call this as a way to hook into the QUIT menu with the older com.apple.mrj API
public class Mac131QuitHandler
{
	/**
	 * Declares Error because a com.apple.mrj class that cannot be loaded fails as
	 * NoClassDefFoundError.
	 */
	public Mac131QuitHandler(final ExitHandler h) throws Error
	{
		MRJApplicationUtils.registerQuitHandler(new MRJQuitHandler()
		{
			public void handleQuit()
			{
				// exit() runs on its own thread so the quit event is not blocked.
				Thread exitThread = new Thread()
					{
						public void run()
							{ h.exit(); }
					};
				// handleQuit returns at once; whether the program really quits is left to exit().
				exitThread.start();
			}
		});
	}
}
