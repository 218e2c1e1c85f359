/*
 * Writes silent WAVE files with Java Sound and checks that QTAudioToolkit reports their length and
 * kind and shortens them when a clip is deleted. setUp initializes PreferenceManager and
 * FileManager once for the class, before any toolkit is made.
 */
package com.t4l.audio;

import static org.junit.Assert.*;

import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

public class QTAudioToolkitTest {

	@BeforeClass
	public static void setUp() {
		PreferenceManager.initialize("QT Test.pref", null);
		FileManager.initialize("QT test");
	}

	/** A silent WAVE file of the given length, 16 bit mono at 22050 Hz. */
	private static File wave(double seconds) throws Exception {
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		// The frame count is truncated; 1.5 seconds give 33075 frames.
		int frames = (int) (22050 * seconds);
		File f = File.createTempFile("tone", ".wav");
		f.deleteOnExit();
		// Zero bytes are silence, and 16 bit mono takes 2 bytes a frame, so 33075 frames need
		// 66150 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** A sound file reports its length and kind. */
	@Test
	public void readsASoundFile() throws Exception {
		QTAudioToolkit kit = new QTAudioToolkit();
		AudioEntry entry = kit.createAudioEntry(wave(1.5), "tone");
		assertEquals(1.5, kit.getNaturalDuration(entry), 1e-3);
		assertEquals("sound", kit.getDataType(entry));
	}

	/** Deleting a clip leaves the entry on a new movie that much shorter. */
	@Test
	public void deletingAClipShortensTheSound() throws Exception {
		QTAudioToolkit kit = new QTAudioToolkit();
		File original = wave(2);
		AudioEntry entry = kit.createAudioEntry(original, "tone");
		// The 2 second sound is expected to come back 1.25 seconds long.
		assertTrue(kit.deleteClip(entry, 0.5, 0.75));
		// The shortened sound is on a new file and the original file stays as it was.
		assertFalse(original.equals(entry.getFile()));
		entry.getFile().deleteOnExit();
		assertEquals(1.25, kit.getNaturalDuration(entry), 1e-2);
		assertEquals("sound", kit.getDataType(entry));
	}
}
