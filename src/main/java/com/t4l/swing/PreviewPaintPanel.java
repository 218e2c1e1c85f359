package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JComponent;

/**
 * A small swatch that previews a fill: a color, gradient or texture, over a
 * checkerboard so transparency shows. A null fill shows the checkerboard alone.
 */
public class PreviewPaintPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	Paint fill;

	public PreviewPaintPanel() {
		setPreferredSize(new Dimension(40, 40));
	}

	public Paint getFill() {
		return fill;
	}

	public void setFill(Paint p) {
		fill = p;
		repaint();
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		int w = getWidth(), h = getHeight();
		for (int y = 0; y < h; y += 8) {
			for (int x = 0; x < w; x += 8) {
				// (x + y) / 8 changes parity between neighboring squares, e.g. x 8, y 0 gives 1
				// (grey) and x 8, y 8 gives 2 (white).
				g.setColor(((x + y) / 8) % 2 == 0 ? Color.white : Color.lightGray);
				g.fillRect(x, y, 8, 8);
			}
		}
		if (fill != null) {
			// The fill covers the whole panel over the checkerboard, so transparent parts of it
			// let the squares show through.
			g.setPaint(fill);
			g.fillRect(0, 0, w, h);
		}
		g.setColor(Color.darkGray);
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
	}
}
