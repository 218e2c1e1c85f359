package com.t4l.visual.swing;

import static org.junit.Assert.*;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

public class VisualCanvasPanelFitGuiTest {

	/** A member wider than the canvas is scaled down and ends up inside the canvas. */
	@Test
	public void fitsWideMemberInsideCanvas() {
		VisualCanvas canvas = new VisualCanvas(Color.white, 800, 600);
		// The shape runs from 100 to 1220, wider than the 800 canvas, so moving it alone cannot
		// make it fit.
		VisualShape shape = new VisualShape(new Rectangle(100, 100, 1120, 200), true);

		VisualCanvasPanel.fitMemberOnCanvas(canvas, shape);

		Rectangle2D r = shape.getBounds();
		assertTrue("left edge " + r.getX(), r.getX() >= 0);
		assertTrue("right edge " + r.getMaxX(), r.getMaxX() <= 800);
	}
}
