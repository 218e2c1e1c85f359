package com.t4l.about;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;

/**
* An About Handler that uses the older com.apple.mrj API.
*/
public class Mac131AboutHandler
{
	/**
	 * An Error is thrown when the Apple classes are not available.
	 */
	public Mac131AboutHandler(final AboutDialogHandler handler) throws Error
	{
		// Throws an Error when com.apple.mrj is missing, so callers must catch Error, not
		// Exception.
		MRJApplicationUtils.registerAboutHandler(new MRJAboutHandler()
		{
			public void handleAbout()
			{
				//Only the foremost frame's handler responds.
				if ((handler instanceof FrameAboutHandler) && !((FrameAboutHandler)handler).isForemost())
					return;
				handler.aboutDialogRequested();
			}
		});
	}
}
