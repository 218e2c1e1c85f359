package com.t4l.animation;

import static org.junit.Assert.*;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

import org.junit.Test;

public class MovieUtilitiesTest {

	/** A toolkit that writes no movie types and answers every export with the given file. */
	static class Toolkit implements MovieToolkit {
		final File result;
		int exports;
		Toolkit(File result) { this.result = result; }
		public FrameImporter getFrameImporter(File file) { return null; }
		public File exportMovie(Animation anim, FeedbackMonitor monitor, String fileTypeString, String settingsData,
				boolean confirmSettings, File dest, PreferenceManager manager) {
			exports++;
			return result;
		}
		public String[] getWriteableFileTypes() { return new String[0]; }
		public String[] getReadableFileTypes() { return new String[0]; }
		public boolean changeMovieSettings(String fileType, String settings, Frame host, Animation anim, PreferenceManager manager) { return false; }
		public void shutdown() {}
	}

	/** A toolkit that declines the file type by returning null leaves the export to the next one. */
	@Test
	public void decliningToolkitPassesTheExportOn() throws Exception {
		File dest = new File("movie.test");
		MovieUtilities.initialize();
		Toolkit writer = new Toolkit(dest);
		MovieUtilities.addMovieToolkit(writer);
		MovieUtilities.addMovieToolkit(new Toolkit(null));
		MovieUtilities.exportMovie(new DummyAnimation(), null, "test", null, false, dest);
		assertEquals(1, writer.exports);
	}
}
