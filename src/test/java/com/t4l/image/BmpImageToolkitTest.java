package com.t4l.image;

import static com.t4l.image.ImageToolkitTestSupport.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BmpImageToolkitTest {

	/** A picture written as BMP reads back the same, its clear pixels white. */
	@Test
	public void writesAndReadsBmp() throws Exception {
		BmpImageToolkit kit = new BmpImageToolkit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		kit.writeImage(new BufferedImagePaintable(picture()), out, "bmp", null);
		int[] p = pixels(kit.createImage(new ByteArrayInputStream(out.toByteArray())), 40, 30);
		assertColor(Color.red, p[5 * 40 + 5], 0);
		assertColor(Color.blue, p[5 * 40 + 25], 0);
		assertColor(Color.white, p[25 * 40 + 35], 0);
	}
}
