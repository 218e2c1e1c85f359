/*
 * Exercises QuickTime movie export against real movie files in temp files. exportMovie writes a
 * movie from a DummyAnimation, and QuickTime reopens it to check tracks, samples, time scale,
 * duration and bounds. The other two tests build a movie with one video track, then add an
 * AudioEntry through QTSoundData: first a silent looping WAVE file, then a movie holding only
 * video. Afterwards they inspect the movie's tracks.
 */
package com.t4l.qt;

import static org.junit.Assert.*;

import com.t4l.animation.DummyAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.QTAudioToolkit;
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

import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;

public class QTUtilsTest {

	/**
	 * The preference and file managers are initialized once, before any test runs. The export
	 * calls pass PreferenceManager.roaming.
	 */
	@BeforeClass
	public static void setUp() {
		PreferenceManager.initialize("QT Test.pref", null);
		FileManager.initialize("QT test");
	}

	/** Exporting an animation writes a movie with one video frame per animation frame. */
	@Test
	public void exportsAnAnimationAsAMovie() throws Exception {
		File dest = File.createTempFile("export", ".mov");
		dest.deleteOnExit();
		DummyAnimation animation = new DummyAnimation();
		// exportMovie must return the file it wrote, which here is dest itself.
		assertEquals(dest, new QTUtils().exportMovie(animation, null, "mov", QTUtils.BEST_MOVIE, false, dest, PreferenceManager.roaming));

		Movie movie = MiscQT.readMovie(dest);
		assertEquals(1, movie.getTrackCount());
		Media media = movie.getIndTrack(1).getMedia();
		assertTrue(media instanceof VideoMedia);
		// One video sample per animation frame.
		assertEquals(animation.getFrameCount(), media.getSampleCount());
		assertEquals(animation.getPreferredTimeScale(), media.getTimeScale());
		// 20 frames of 10/100 s
		assertEquals(2.0, (double) movie.getDuration() / movie.getTimeScale(), 1e-9);
		assertEquals(320, movie.getBounds().getWidth());
		assertEquals(240, movie.getBounds().getHeight());
	}

	/** A looping sound placed at 0.5 s for 1 s fills exactly that region: its repeats end at 1.5 s. */
	@Test
	public void loopingSoundFillsItsRegion() throws Exception {
		// 16-bit signed little-endian mono at 22050 Hz.
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		// 0.4 s at 22050 Hz gives 8820 frames, so the zero-filled buffer holds 8820 * 2 = 17640
		// bytes.
		int frames = (int) (22050 * 0.4);
		File wave = File.createTempFile("tone", ".wav");
		wave.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames),
				AudioFileFormat.Type.WAVE, wave);
		AudioEntry entry = new QTAudioToolkit().createAudioEntry(wave, "tone");
		entry.setStartTime(0.5);
		entry.setLooping(true);
		// The 0.4 s sound repeats 2.5 times within 1.0 s. The last repeat has to be cut short so
		// the sound ends at 0.5 + 1.0 = 1.5 s rather than at 0.5 + 3 * 0.4 = 1.7 s.
		entry.setDuration(1.0);

		File dest = File.createTempFile("loop", ".mov");
		dest.deleteOnExit();
		Movie movie = Movie.createMovieFile(new QTFile(dest), StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile);
		QTVideoData.addVideoTrack(movie, new DummyAnimation(), null, new java.util.Vector());
		QTSoundData.addAudioEntryToMovie(entry, movie, false, null);

		// end keeps the longest duration of any sound track, in movie time-scale units. Dividing
		// by the time scale gives seconds, checked to within 0.01 s.
		int end = 0;
		for (int i = 1; i <= movie.getTrackCount(); i++)
			if (movie.getIndTrack(i).getMedia() instanceof SoundMedia)
				end = Math.max(end, movie.getIndTrack(i).getDuration());
		assertEquals(1.5, (double) end / movie.getTimeScale(), 0.01);
	}

	/** An audio entry whose movie has only a video track adds nothing to the movie. */
	@Test
	public void entryWithoutSoundAddsNothing() throws Exception {
		File video = File.createTempFile("video", ".mov");
		video.deleteOnExit();
		new QTUtils().exportMovie(new DummyAnimation(), null, "mov", QTUtils.BEST_MOVIE, false, video, PreferenceManager.roaming);
		// The entry's source file contains only a video track.
		AudioEntry entry = new QTAudioToolkit().createAudioEntry(video, "video");

		File dest = File.createTempFile("silent", ".mov");
		dest.deleteOnExit();
		Movie movie = Movie.createMovieFile(new QTFile(dest), StdQTConstants.kMoviePlayer, StdQTConstants.createMovieFileDeleteCurFile);
		QTVideoData.addVideoTrack(movie, new DummyAnimation(), null, new java.util.Vector());
		QTSoundData.addAudioEntryToMovie(entry, movie, false, null);
		// The single track is the video track added by addVideoTrack, so no sound track was added.
		assertEquals(1, movie.getTrackCount());
	}
}
