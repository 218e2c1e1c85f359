package com.t4l.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.Border;

/**
 * A border that traces a rounded rectangle in one color, with a faint wash of
 * that color inside it, like the highlight of a button on Windows.
 */
public class RoundedStencilBorder implements Border {
	Color color;

	public RoundedStencilBorder(Color color) {
		this.color = color;
	}

	public void paintBorder(Component c, Graphics g0, int x, int y, int width, int height) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Moving in by half a pixel and shrinking by one keeps the one-pixel stroke inside the
		// given bounds.
		RoundRectangle2D r = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, width - 1, height - 1, 6, 6);
		// The wash keeps the color but an eighth of its alpha, e.g. 255 gives 31.
		g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 8));
		g.fill(r);
		g.setColor(color);
		g.draw(r);
		g.dispose();
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(2, 2, 2, 2);
	}

	public boolean isBorderOpaque() {
		return false;
	}
}
