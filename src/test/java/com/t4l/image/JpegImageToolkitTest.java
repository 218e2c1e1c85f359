package com.t4l.image;

import static com.t4l.image.ImageToolkitTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class JpegImageToolkitTest {

	/** An ARGB picture exported as JPEG decodes to the same size and colors. */
	@Test
	public void exportedJpegReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(picture(), out, 0.95f);
		BufferedImage back = JpegImageToolkit.createImage(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		assertColor(Color.red, back.getRGB(5, 5), 12);
		assertColor(Color.blue, back.getRGB(25, 5), 12);
	}

	/** The quality is kept: a lower quality gives a smaller file. */
	@Test
	public void qualitySetsTheSize() throws Exception {
		BufferedImage noise = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				noise.setRGB(x, y, r.nextInt(0x1000000));
		ByteArrayOutputStream low = new ByteArrayOutputStream(), high = new ByteArrayOutputStream();
		JpegImageToolkit.exportJPG(noise, low, 0.1f);
		JpegImageToolkit.exportJPG(noise, high, 0.95f);
		assertTrue(low.size() + " < " + high.size(), low.size() * 2 < high.size());
	}
}
