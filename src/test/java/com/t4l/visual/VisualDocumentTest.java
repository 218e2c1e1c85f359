/*
 * Saves canvases as zipped documents, or writes one as plain XML, then reads them back. The test
 * compares the members, names, bounds, alpha, groups and guides that return, and the pictures they
 * paint. saveAndRead writes with XMLZipWriter and parses with VisualDocumentRenderer. picture
 * paints a component into an image of its own size. assertSamePicture allows small channel
 * differences.
 */
package com.t4l.visual;

import static org.junit.Assert.*;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.io.TempFileResourceManager;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VisualDocumentTest {

	/**
	 * The red box is rotated 30 degrees about (30, 25), the centre of its 40 by 30 rectangle at
	 * (10, 10). The blue ring is drawn at half opacity.
	 */
	static VisualCanvas makeCanvas() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		VisualShape box = new VisualShape(new Rectangle(10, 10, 40, 30), true);
		box.setFill(Color.red);
		box.setName("box");
		box.setTransform(AffineTransform.getRotateInstance(Math.PI / 6, 30, 25));
		VisualShape ring = new VisualShape(new Ellipse2D.Double(100, 20, 50, 50), true);
		ring.setFill(Color.blue);
		ring.setAlpha(.5f);
		canvas.add(box);
		canvas.add(ring);
		return canvas;
	}

	/**
	 * Writes to a temporary zip and parses it; the stream is closed in finally even when parsing
	 * throws.
	 */
	static VisualDocumentRenderer saveAndRead(VisualComponent c) throws Exception {
		File file = File.createTempFile("canvas", ".zip");
		file.deleteOnExit();
		new XMLZipWriter(file, c).run();
		InputStream in = new FileInputStream(file);
		try {
			return new VisualDocumentRenderer(in, null);
		} finally {
			in.close();
		}
	}

	static BufferedImage picture(VisualComponent c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		c.paint(g, true);
		g.dispose();
		return bi;
	}

	/** Equal up to the antialiasing of edges, which the rounding of saved numbers can move a little. */
	static void assertSamePicture(BufferedImage a, BufferedImage b) {
		assertEquals(a.getWidth(), b.getWidth());
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				for (int shift = 0; shift < 32; shift += 8)
					assertEquals("pixel " + x + "," + y, (a.getRGB(x, y) >> shift) & 0xff, (b.getRGB(x, y) >> shift) & 0xff, 16);
	}

	/** A canvas saved as a zip document and read back has the same members, names and picture. */
	@Test
	public void savedDocumentReadsBackEqual() throws Exception {
		VisualCanvas canvas = makeCanvas();
		VisualDocumentRenderer renderer = saveAndRead(canvas);
		VisualComponent read = renderer.getVisualComponent();

		assertTrue(read instanceof VisualCanvas);
		assertEquals(new Dimension(200, 100), renderer.getPreferredSize());
		// getRealChildCount counts the two shapes added to the canvas.
		assertEquals(2, read.getRealChildCount());
		assertEquals("box", ((VisualMember) read.getChildAt(0)).getName());
		// Bounds are compared to within 0.01, as saved numbers may be rounded.
		java.awt.geom.Rectangle2D before = ((VisualMember) canvas.getChildAt(0)).getBounds();
		java.awt.geom.Rectangle2D after = ((VisualMember) read.getChildAt(0)).getBounds();
		assertEquals(before.getX(), after.getX(), .01);
		assertEquals(before.getWidth(), after.getWidth(), .01);
		assertEquals(.5f, ((VisualMember) read.getChildAt(1)).getAlpha(), .001);
		assertSamePicture(picture(canvas), picture(read));

		// saving what was read gives the same document again
		VisualComponent again = saveAndRead(read).getVisualComponent();
		assertSamePicture(picture(read), picture(again));
	}

	/** Images, textures, groups and guides are written as key=value text and resources, and read back. */
	@Test
	public void imageGroupTextureAndGuidesReadBack() throws Exception {
		VisualCanvas canvas = new VisualCanvas(Color.white, 200, 100);
		BufferedImage bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 4, 8);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		image.setTransform(AffineTransform.getTranslateInstance(30, 20));
		VisualShape box = new VisualShape(new Rectangle(60, 10, 80, 60), true);
		box.setFill(new CachingTexturePaint(bi, new Rectangle(0, 0, 8, 8)));
		canvas.add(image);
		canvas.add(box);
		// Grouping the image and the box leaves the canvas with one child that holds both.
		VisualGroup.group(new Object[] {image, box});
		canvas.getGuides().addHorizontalGuide(12);

		VisualCanvas read = (VisualCanvas) saveAndRead(canvas).getVisualComponent();
		assertEquals(1, read.getRealChildCount());
		assertEquals(2, read.getChildAt(0).getChildCount());
		assertEquals(12, read.getGuides().getHorizontalGuide(0), 0);
		assertSamePicture(picture(canvas), picture(read));
	}

	/** A document written as plain XML, not zipped, still gives its picture through the image toolkit. */
	@Test
	public void plainXmlDocumentGivesPicture() throws Exception {
		VisualCanvas canvas = makeCanvas();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(bytes, true, "UTF-8");
		// Written as UTF-8 XML into memory with no zip around it.
		new XMLDocumentWrapper(canvas).outputXML(out, "", new TempFileResourceManager());
		out.close();

		// (30, 25) is the box's rotation centre, so it stays red under the rotation. (125, 45) is
		// the centre of the half-transparent ring, compared with the canvas painted directly.
		BufferedImage bi = new VisualPackageImageToolkit().createBufferedImage(new ByteArrayInputStream(bytes.toByteArray()), null);
		assertNotNull(bi);
		assertEquals(Color.red.getRGB(), bi.getRGB(30, 25));
		assertEquals(picture(canvas).getRGB(125, 45), bi.getRGB(125, 45));
	}
}
