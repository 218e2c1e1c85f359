package com.t4l.image;

import static com.t4l.image.ImageToolkitTestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EpsImageToolkitTest {

	/** A picture is written as an EPS document with the picture's bounding box. */
	@Test
	public void writesEps() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertNull(new EpsImageToolkit().writeImage(new BufferedImagePaintable(picture()), out, "eps", null));
		String eps = out.toString("ISO-8859-1");
		assertTrue(eps, eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assertTrue(eps, eps.contains("%%BoundingBox: 0 0 40 30"));
		assertTrue(eps, eps.trim().endsWith("%%EOF"));
	}
}
