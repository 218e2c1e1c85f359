/*
 * Contract for a movie backend: it names the file types it reads and writes, makes FrameImporters
 * from files, exports an Animation with given settings, edits those settings, and shuts down.
 */
package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

public interface MovieToolkit {
	public FrameImporter getFrameImporter( File file );
	public File exportMovie( Animation anim, FeedbackMonitor monitor, String fileTypeString, String settingsData,
		boolean confirmSettings, File dest, PreferenceManager manager );
	public String[] getWriteableFileTypes( );
	public String[] getReadableFileTypes( );
	public boolean changeMovieSettings( String fileType, String settings, Frame host, Animation anim, PreferenceManager manager );
	public void shutdown( );
}
