package com.t4l.audio;

import static org.junit.Assert.*;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class QTAudioCaptureDialogGuiTest {

	@BeforeClass
	public static void setUp() {
		// Runs once before the test, ahead of building the toolkit and the dialog.
		PreferenceManager.initialize("QT Test.pref", null);
		FileManager.initialize("QT test");
	}

	/** A take from the capture dialog becomes an audio entry as long as the recording. */
	@Test
	public void recordsAnAudioEntry() throws Exception {
		// Built only for what its constructor does; the instance is not kept.
		new QTAudioToolkit();
		QTAudioCaptureDialog dialog = new QTAudioCaptureDialog(null);
		assertTrue(dialog.recordButton.isEnabled());
		long start = System.currentTimeMillis();
		dialog.startRecording();
		Thread.sleep(600);
		dialog.stopRecording();
		// Taken after the stop, so this bounds the recording length from above.
		double seconds = (System.currentTimeMillis() - start) / 1000.0;
		File file = dialog.getFile();
		assertTrue(file.exists());
		file.deleteOnExit();
		AudioEntry entry = new AudioEntry(0, file, "take");
		// silence as long as the take: at least the wait, at most the whole start-to-stop time
		assertTrue(entry.getDuration() > 0.55);
		assertTrue(entry.getDuration() <= seconds + 0.05);
		assertEquals("sound", entry.getDataType());
		dialog.dispose();
	}
}
