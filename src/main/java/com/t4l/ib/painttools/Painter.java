package com.t4l.ib.painttools;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The base of the paint tools (brushes) that paint strokes into images; each tool has
 * its own <code>filter</code> methods that paint a stroke from one point to the next.
 */
public abstract class Painter
{
	/**
	 * Sets the rendering hints of a graphics the tool paints with: 0 for speed,
	 * 1 (or more) for quality.
	 */
	protected void setQuality(Graphics2D g, int quality)
	{
		// Any positive level counts as quality, and zero or a negative level as speed. All four
		// hints follow the same switch, so they always agree.
		boolean q = quality > 0;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, q ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, q ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, q ? RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY : RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, q ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}
}
