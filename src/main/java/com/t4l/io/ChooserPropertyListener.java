package com.t4l.io;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.plaf.FileChooserUI;
import javax.swing.plaf.basic.BasicFileChooserUI;

/**
 *  Enables the chooser's new folder action only in writable directories.
 */
final class ChooserPropertyListener implements PropertyChangeListener {
	final FileChooserInitializer init;
	private final JFileChooser[] choosers;

	ChooserPropertyListener(FileChooserInitializer init, JFileChooser[] choosers)
	{
		this.init = init;
		this.choosers = choosers;
	}


	/**
	 * Runs on every property change, not only directory changes, so the new-folder state is
	 * recomputed each time.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		e.getPropertyName();
		String cd = choosers[0].getCurrentDirectory().getPath();
		File f = new File(cd);
		boolean canWrite = f.canWrite();
		// special folders such as Desktop or My Documents may report as not writable

		if(canWrite){
			// reportedPaths holds each directory at most once, so the console message below prints
			// only the first time a special folder is seen.
			if(!MiscIO.reportedPaths.contains(cd))
				MiscIO.reportedPaths.add(cd);
		}else{
			// This is an exact string match, so a differently spelled path to the same folder is
			// not treated as special.
			boolean isSpecialDir = cd.equals(MiscIO.desktop) || cd.equals(MiscIO.mydocuments) || cd.equals(MiscIO.myrecentdocuments) || cd.equals(MiscIO.mypictures) || cd.equals(MiscIO.mymusic);

			if(isSpecialDir){
				canWrite = true;
				if(!MiscIO.reportedPaths.contains(cd)){
					MiscIO.reportedPaths.add(cd);
					System.out.println("MiscIO: The path \"" + cd + "\" can't be written to, but it was either My Documents or Desktop, so I set canWrite to true.");
				}
			} else {
				if(!MiscIO.reportedPaths.contains(cd))
					MiscIO.reportedPaths.add(cd);
			}
		}

		// get the UI
		FileChooserUI fcUI = choosers[0].getUI();
		// Only Basic-derived UIs expose the new-folder action; other UIs are left unchanged.
		if (fcUI instanceof BasicFileChooserUI) {
			BasicFileChooserUI ui = (BasicFileChooserUI) fcUI;
			Action action = ui.getNewFolderAction();
			// enable the new folder action only where folders can be created
			action.setEnabled(canWrite);
		}
	}

}
