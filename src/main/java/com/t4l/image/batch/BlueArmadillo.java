package com.t4l.image.batch;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

public class BlueArmadillo {

	/**
	 * Initializes the preferences and the image utilities, then opens the modal batch dialog with no parent frame.
	 */
	public static void main(String[] args) {
		PreferenceManager.initialize("Blue Armadillo.pref", "sysclock.cfg");
		ImageUtilities.initialize(true);
        BatchConvert.convert(null);
        // Exits explicitly once the modal dialog returns, so any lingering UI threads do not keep
        // the process alive.
        System.exit(0);
	}

}
