package com.t4l.swing;

/**
 * A saveable panel of export settings that are kept under a name: the panel
 * loads and saves the settings stored under the name it was given.
 */
public abstract class SettingsPanel extends SaveablePanel {
	/**
	 * The serial version only marks the class's serialized form; the panel keeps no fields of its
	 * own.
	 */
	private static final long serialVersionUID = 1L;

	/** Sets the name the settings are kept under, and loads them. */
	public abstract void setSettings(String settings);

	/** The name the settings are kept under. */
	public abstract String getSettings();
}
