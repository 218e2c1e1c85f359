/*
 * Draws a solid outline of partialWidth pixels while LineBorder reserves insets of totalWidth, so
 * the inner totalWidth minus partialWidth pixels stay unpainted as padding.
 */
package com.t4l.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public class PaddedLineBorder extends LineBorder {
	int partialWidth;
	Color borderColor;

	public PaddedLineBorder(Color borderColor, int totalWidth, int partialWidth) {
		super(borderColor, totalWidth);
		// Rejects a painted band wider than the reserved insets; equal widths are allowed.
		if (partialWidth > totalWidth) {
			throw new IllegalArgumentException(new StringBuffer("PartialWidth (").append(partialWidth).append(") > TotalWidth (")
				.append(totalWidth).append(")").toString());
		}
		this.partialWidth = partialWidth;
		this.borderColor = borderColor;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		g.setColor(borderColor);
		for (int i = 0; i < partialWidth; i++) {
			// Ring i is inset i pixels on each side; Math.max stops negative sizes on components
			// smaller than the rings.
			g.drawRect(x + i, y + i, Math.max(0, w - (i * 2) - 1), Math.max(0, h - (i * 2) - 1));
		}
	}
}
