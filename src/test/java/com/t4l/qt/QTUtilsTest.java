package com.t4l.qt;

import static org.junit.Assert.*;

import com.t4l.animation.DummyAnimation;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;

public class QTUtilsTest {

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
		assertEquals(dest, new QTUtils().exportMovie(animation, null, "mov", QTUtils.BEST_MOVIE, false, dest, PreferenceManager.roaming));

		Movie movie = MiscQT.readMovie(dest);
		assertEquals(1, movie.getTrackCount());
		Media media = movie.getIndTrack(1).getMedia();
		assertTrue(media instanceof VideoMedia);
		assertEquals(animation.getFrameCount(), media.getSampleCount());
		assertEquals(animation.getPreferredTimeScale(), media.getTimeScale());
		// 20 frames of 10/100 s
		assertEquals(2.0, (double) movie.getDuration() / movie.getTimeScale(), 1e-9);
		assertEquals(320, movie.getBounds().getWidth());
		assertEquals(240, movie.getBounds().getHeight());
	}
}
