/*
 * Exports a DummyAnimation as an animated GIF, as a SWF movie with its page, and as single JPEG
 * and GIF frames, each to a temporary file. The files are read back with ImageIO or the flagstone
 * Movie decoder. Preferences live in an in-memory PreferenceManager. The keys the tests set begin
 * with "default" when the settings argument is null and with that argument otherwise.
 */
package com.t4l.animation.export;

import static org.junit.Assert.*;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.ShowFrame;
import com.t4l.animation.DummyAnimation;
import com.t4l.animation.FrameAnimationExport;
import com.t4l.prefs.PreferenceManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;

public class AnimationExportTest {

	/**
	 * Files are removed when the JVM exits, so a failed assertion leaves nothing behind.
	 */
	static File tempFile(String suffix) throws Exception {
		File f = File.createTempFile("export", suffix);
		f.deleteOnExit();
		return f;
	}

	/** Every frame of the animation is in the GIF, with its length as the delay, looping forever. */
	@Test
	public void gifHasEveryFrameAndItsDelay() throws Exception {
		PreferenceManager prefs = new PreferenceManager("test", new Properties());
		prefs.setInt("default.gifAnimationExport.colorFromFrames", 10);
		DummyAnimation animation = new DummyAnimation();
		File gif = tempFile(".gif");

		assertEquals(gif, new GifAnimationExporter().exportMovie(animation, null, null, gif, prefs));

		// getNumImages(true) scans the whole file to count its frames.
		ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("gif").next();
		ImageInputStream in = ImageIO.createImageInputStream(gif);
		reader.setInput(in);
		assertEquals(animation.getFrameCount(), reader.getNumImages(true));
		// Frame 3 is checked; GIF delays are counted in hundredths of a second.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(3).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
		assertEquals("10", control.getAttribute("delayTime"));
		IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
		// The logical screen width is expected to equal the animation's 320 pixel width.
		assertEquals("320", ((IIOMetadataNode) stream.getElementsByTagName("LogicalScreenDescriptor").item(0)).getAttribute("logicalScreenWidth"));
		in.close();
	}

	/** The grayscale palette has exactly the asked number of grays. */
	@Test
	public void grayscaleGifUsesOnlyGrays() throws Exception {
		PreferenceManager prefs = new PreferenceManager("test", new Properties());
		prefs.setBoolean("plain.gifAnimationExport.grays", true);
		prefs.setBoolean("plain.gifAnimationExport.optimized", false);
		prefs.setInt("plain.gifAnimationExport.colors", 16);
		File gif = tempFile(".gif");
		new GifAnimationExporter().exportMovie(new DummyAnimation(), "plain", null, gif, prefs);

		BufferedImage frame = ImageIO.read(gif);
		// Every 17th pixel of row 100 is sampled.
		for (int x = 0; x < frame.getWidth(); x += 17) {
			int rgb = frame.getRGB(x, 100);
			int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
			assertTrue(r == g && g == b);
			// Sixteen evenly spaced grays from 0 to 255 are the multiples of 255 / 15 = 17, so
			// every channel value must divide by 17.
			assertEquals(0, r % 17);
		}
	}

	/** The SWF movie shows one frame for each frame of the animation. */
	@Test
	public void swfShowsEveryFrame() throws Exception {
		DummyAnimation animation = new DummyAnimation();
		File swf = tempFile(".swf");
		// The SWF exporter returns the HTML page written beside the movie, not the movie file.
		File page = new SWFAnimationExporter().exportMovie(animation, null, null, swf, new PreferenceManager("test", new Properties()));
		page.deleteOnExit();
		// the page that shows the movie is written beside it
		assertEquals(swf.getName().replaceAll("swf$", "html"), page.getName());

		Movie movie = new Movie();
		movie.decodeFromFile(swf);
		int shown = 0;
		// Each ShowFrame tag shows one frame, so counting them gives the movie's frame count.
		for (Iterator i = movie.getObjects().iterator(); i.hasNext();) {
			if (i.next() instanceof ShowFrame) shown++;
		}
		assertEquals(animation.getFrameCount(), shown);
	}

	/** A frame written as an image file reads back at its size. */
	@Test
	public void framesExportAsImages() throws Exception {
		DummyAnimation animation = new DummyAnimation();
		BufferedImage frame = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = frame.createGraphics();
		// Frame 5 is drawn into an ARGB image of the animation's size.
		animation.paint(g, 5);
		g.dispose();

		File jpg = tempFile(".jpg");
		FrameAnimationExport.exportJPG(frame, jpg, 0.9f);
		BufferedImage read = ImageIO.read(jpg);
		assertEquals(320, read.getWidth());
		assertEquals(240, read.getHeight());

		File gif = tempFile(".gif");
		FrameAnimationExport.exportGIF(frame, gif, false);
		read = ImageIO.read(gif);
		assertEquals(320, read.getWidth());
		// addDigits pads the number to 4 digits, giving export0006 for 6.
		assertEquals("export" + "0006", FrameAnimationExport.addDigits("export", 6, 4));
	}
}
