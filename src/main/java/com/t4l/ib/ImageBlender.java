package com.t4l.ib;

import java.awt.Color;

/**
 * The image program of the suite; shared renderers use its colors.
 */
public class ImageBlender
{
	/** The background of selected rows. */
	public static final Color MID_BLUE = new Color(51, 102, 204);
}
