/*
 * Turns the mouse position over a ScatterPlotPanel into data coordinates from the panel's current
 * bounds, and shows them in its indicator label truncated to three decimals.
 */
package com.t4l.math;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

final class MouseMotionHandler extends MouseInputAdapter {
	final ScatterPlotPanel panel;
	
	MouseMotionHandler(ScatterPlotPanel owner) {
		panel = owner;
	}

	public void mouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		
		double x = (p.x / (panel.getWidth() - 5.0));
		// Screen y grows downward, so it is flipped into a fraction measured from the bottom edge.
		double y = (panel.getHeight() - p.y) / (double) panel.getHeight();
		
		x = x * (panel.maxX - panel.minX) + panel.minX;
		y = y * (panel.maxY - panel.minY) + panel.minY;
		panel.setIndicatorText("(" +panel.round(x, 3) + ", " + panel.round(y, 3) + ")");
	}
}
