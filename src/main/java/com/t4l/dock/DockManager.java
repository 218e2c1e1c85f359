package com.t4l.dock;

import com.t4l.prefs.PreferenceManager;

/**
 * Keeps the setting whether the Mac dock is hidden while this application is open.
 * The dock reads it when the application starts, so a change shows after a relaunch.
 */
public class DockManager {
	/** The preference key of the setting. */
	public static final String AUTOHIDE_KEY = "dock.appAutoHide";

	/** The setting as it was when the application started. */
	private static final boolean atLaunch = isAppAutoHide();

	public static boolean isAppAutoHide() {
		// With no roaming preferences, the setting reads as off.
		if (PreferenceManager.roaming == null) return false;
		return PreferenceManager.roaming.getBoolean(AUTOHIDE_KEY, false);
	}

	public static void setAppAutoHide(boolean b) {
		// Needs PreferenceManager.roaming to be set.
		PreferenceManager.roaming.setBoolean(AUTOHIDE_KEY, b);
	}

	/** Whether the setting differs from the one the application was started with. */
	public static boolean isRelaunchNeeded() {
		// Compares against the value read when this class was loaded.
		return isAppAutoHide() != atLaunch;
	}
}
