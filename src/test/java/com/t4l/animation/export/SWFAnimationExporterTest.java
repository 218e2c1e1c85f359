package com.t4l.animation.export;

import static org.junit.Assert.*;

import com.t4l.animation.DummyAnimation;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.DefineJPEGImage2;

public class SWFAnimationExporterTest {

	/** The SWF export writes a movie that a SWF decoder reads back: one picture per frame. */
	@Test
	public void exportsAReadableSwf() throws Exception {
		File dest = File.createTempFile("export", ".swf");
		dest.deleteOnExit();
		DummyAnimation animation = new DummyAnimation();
		// Null preferences are accepted; the returned file is the HTML page, not the movie.
		File html = new SWFAnimationExporter().exportMovie(animation, null, null, dest, null);
		assertNotNull(html);
		html.deleteOnExit();

		Movie movie = new Movie();
		movie.decodeFromFile(dest);
		int frames = 0, images = 0;
		MovieHeader header = null;
		for (Iterator i = movie.getObjects().iterator(); i.hasNext();) {
			MovieTag tag = (MovieTag) i.next();
			if (tag instanceof MovieHeader) header = (MovieHeader) tag;
			if (tag instanceof ShowFrame) frames++;
			if (tag instanceof DefineJPEGImage2) {
				images++;
				// Each frame's picture keeps the animation's 320-pixel width.
				assertEquals(320, ((DefineJPEGImage2) tag).getWidth());
			}
		}
		assertEquals(animation.getFrameCount(), frames);
		assertEquals(animation.getFrameCount(), images);
		// The header's frame count agrees with the ShowFrame tags.
		assertEquals(frames, header.getFrameCount());
		// the picture is centred on the origin; sizes are in twips
		assertEquals(320 * 20, header.getFrameSize().getWidth());
		// A 320-pixel width is 6400 twips, from -3200 to 3200.
		assertEquals(-160 * 20, header.getFrameSize().getMinX());
	}

	/** The movie plays as long as the animation, also when the last frame is longer than the others. */
	@Test
	public void theMoviePlaysAsLongAsTheAnimation() throws Exception {
		File dest = File.createTempFile("export", ".swf");
		dest.deleteOnExit();
		DummyAnimation animation = new DummyAnimation() {
			public int getFrameLength(int frame, int timeScale) {
				// With 20 frames, 19 of 10 and one of 110 total 300 hundredths, that is 3 seconds.
				return frame == 19 ? 110 : 10;
			}
		};
		new SWFAnimationExporter().exportMovie(animation, null, null, dest, null).deleteOnExit();

		Movie movie = new Movie();
		movie.decodeFromFile(dest);
		MovieHeader header = (MovieHeader) movie.getObjects().get(0);
		// Frames over rate gives the playing time, whatever rate the exporter picks for the long
		// last frame.
		assertEquals(3.0, header.getFrameCount() / header.getFrameRate(), 0.01);
	}
}
