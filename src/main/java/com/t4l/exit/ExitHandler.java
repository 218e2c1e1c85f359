package com.t4l.exit;

//	ExitHandler is what the exit (quit) menu item or the Mac QUIT menu calls
public interface ExitHandler
{
	/**
	 * Mac131QuitHandler calls this on its own new thread, not on the event thread.
	 */
	public void exit();
}
