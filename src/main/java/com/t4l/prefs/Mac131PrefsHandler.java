package com.t4l.prefs;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJPrefsHandler;

/**
 * Registers an MRJ preferences handler that passes each request to the given handler. The
 * exception is a FramePreferenceHandler whose frame is not foremost, which ignores the request.
 */
public class Mac131PrefsHandler {
	public Mac131PrefsHandler(PreferenceHandler preferenceHandler) throws Error {
		MRJApplicationUtils.registerPrefsHandler(new MRJPrefsHandler()
		{
			public void handlePrefs() {
				if (preferenceHandler instanceof FramePreferenceHandler) {
					FramePreferenceHandler p = (FramePreferenceHandler)preferenceHandler;
					if (!p.isForemost())
						return;
				}
				preferenceHandler.preferencesRequested();
			}
		});
	}
}
