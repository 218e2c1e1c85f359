package com.t4l.prefs;

/**
 * Shows the preferences when the user asks for them (from the application menu or a
 * "Preferences..." menu item).
 */
public interface PreferenceHandler {
	/**
	 * Called with no arguments each time the user asks, so implementations must already know where
	 * to show the preferences.
	 */
	public void preferencesRequested();
}
