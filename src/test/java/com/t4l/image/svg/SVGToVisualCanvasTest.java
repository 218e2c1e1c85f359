package com.t4l.image.svg;

import static org.junit.Assert.*;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class SVGToVisualCanvasTest {

	static Shape[] load(String paths) throws Exception {
		File file = File.createTempFile("paths", ".svg");
		file.deleteOnExit();
		FileWriter w = new FileWriter(file);
		w.write("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"100\">" + paths + "</svg>");
		w.close();
		VisualCanvas canvas = new SVGToVisualCanvas().loadSVG(file);
		Shape[] shapes = new Shape[canvas.getRealChildCount()];
		for (int i = 0; i < shapes.length; i++)
			shapes[i] = ((VisualShape) canvas.getChildAt(i)).getMemberOutline();
		return shapes;
	}

	/** Arcs and smooth quadratic curves are drawn as curves, absolute and relative alike. */
	@Test
	public void arcsAndSmoothQuadraticCurves() throws Exception {
		Shape[] s = load("<path d=\"M10 50 A40 40 0 0 1 90 50 Z\" fill=\"red\"/>"
			+ "<path d=\"M10 50 a40 40 0 0 0 80 0 Z\" fill=\"red\"/>"
			+ "<path d=\"M10 50 Q30 10 50 50 T90 50 Z\" fill=\"red\"/>"
			+ "<path d=\"M10 50 q20 -40 40 0 t40 0 Z\" fill=\"red\"/>");
		assertEquals(4, s.length);
		// the upper and the lower half of a circle of radius 40 around (50,50)
		assertTrue(s[0].contains(50, 12) && s[0].contains(20, 30) && !s[0].contains(50, 60));
		assertEquals(10, s[0].getBounds2D().getMinY(), 1);
		assertTrue(s[1].contains(50, 88) && s[1].contains(20, 70) && !s[1].contains(50, 40));
		assertEquals(90, s[1].getBounds2D().getMaxY(), 1);
		// a wave: up over the first half, down under the second
		for (int i = 2; i < 4; i++) {
			assertTrue(s[i].contains(30, 35) && s[i].contains(70, 65));
			assertFalse(s[i].contains(30, 55) || s[i].contains(70, 45));
		}
	}
}
