package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

import com.t4l.awt.SimpleTextBox;

/**
 * A component that shows a <code>SimpleTextBox</code>, wrapping its text
 * at a maximum width.
 */
public class SimpleTextBoxComponent extends JComponent {
	private static final long serialVersionUID = 1L;

	SimpleTextBox textBox;
	float maxWidth;

	/** A plain text box in the label font, wrapped at 300 pixels. */
	public SimpleTextBoxComponent(String text) {
		this(new SimpleTextBox(UIManager.getFont("Label.font"), text, Color.black, true));
	}

	public SimpleTextBoxComponent(SimpleTextBox textBox) {
		this(textBox, 300);
	}

	/** @param maxWidth the width at which lines wrap. */
	public SimpleTextBoxComponent(SimpleTextBox textBox, float maxWidth) {
		this.textBox = textBox;
		this.maxWidth = maxWidth;
		setOpaque(false);
	}

	public SimpleTextBox getTextBox() {
		return textBox;
	}

	public void setText(String s) {
		textBox.setText(s);
		revalidate();
		repaint();
	}

	public void setFont(Font f) {
		super.setFont(f);
		// the JComponent constructor may set a font before the text box exists
		if (textBox == null || f == null) return;
		textBox.setFont(f);
		textBox.setSize(f.getSize2D());
		revalidate();
		repaint();
	}

	FontRenderContext getTextContext() {
		// Measures with the text box's own antialiasing and fractional-metrics settings and no
		// transform, so the measured size follows those settings.
		return new FontRenderContext(null, textBox.isAntialiasOn(), textBox.isFractionalMetricsOn());
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontRenderContext frc = getTextContext();
		float w = textBox.getWidth(frc, maxWidth);
		float h = textBox.getHeight(frc, maxWidth);
		// Two extra pixels leave a one-pixel margin on each side for paintComponent; text
		// measuring 99.2 by 15.4 asks for 102 by 18.
		return new Dimension((int) Math.ceil(w) + 2, (int) Math.ceil(h) + 2);
	}

	/** The size that shows the whole text, so that a layout does not squeeze the text away. */
	public Dimension getMinimumSize() {
		if (isMinimumSizeSet()) return super.getMinimumSize();
		return getPreferredSize();
	}

	protected void paintComponent(Graphics g0) {
		// At this size nothing fits inside the one-pixel margin on each side.
		if (getWidth() <= 2 || getHeight() <= 2) return;
		Graphics2D g = (Graphics2D) g0.create();
		// The text box draws into its bounds, so they are reset on every paint to the current
		// size, inset by one pixel.
		textBox.bounds = new Rectangle2D.Float(1, 1, getWidth() - 2, getHeight() - 2);
		textBox.draw(g, false, false);
		g.dispose();
	}
}
