package com.t4l.prefs;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Adds and enables the application menu's Preferences item through com.apple.eawt and answers each
 * request. If the handler is a FramePreferenceHandler that is not foremost, the event is left
 * unhandled. Otherwise the handler runs on a new thread, and the event is marked handled.
 */
public class Mac141PrefsHandler
{
	public Mac141PrefsHandler(PreferenceHandler preferenceHandler) throws Error
	{
		Application.getApplication().addPreferencesMenuItem();
		Application.getApplication().setEnabledPreferencesMenu(true);
		Application.getApplication().addApplicationListener(new ApplicationAdapter()
			{
				public void handlePreferences(ApplicationEvent e)
				{
					if (preferenceHandler instanceof FramePreferenceHandler) {
						FramePreferenceHandler p = (FramePreferenceHandler)preferenceHandler;
						if (!p.isForemost())
							return;
					}
					// A separate thread lets this callback return and mark the event handled
					// without waiting for preferencesRequested to finish.
					Thread thread = new Thread() {
						public void run() {
							preferenceHandler.preferencesRequested();
						}
					};
					thread.start();
					e.setHandled(true);
				}
			}
		);
	}
}
