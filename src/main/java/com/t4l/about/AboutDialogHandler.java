package com.t4l.about;

/**
* Shows the About dialog when the user asks for it.
*/
public interface AboutDialogHandler
{
	/**
	 * Called each time the user asks for the About dialog.
	 */
	public void aboutDialogRequested();
}
