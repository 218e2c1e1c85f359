package com.t4l.visual;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * Draws the preview image that is saved with a VisualComponent. A component uses the maker
 * stored in its "export.large.preview.maker" transient value, or its own default.
 */
public interface VisualComponentPreviewMaker {
	/**
	 * Returns a preview of the component that fits within the given size.
	 */
	public BufferedImage getPreview(VisualComponent c, Dimension d);
}
