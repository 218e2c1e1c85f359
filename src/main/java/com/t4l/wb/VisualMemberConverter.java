package com.t4l.wb;

import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Turns files that aren't plain images (graphics, canvases...) into images.
 */
public class VisualMemberConverter
{
	/**
	 * Renders the (first) visual member made from the file at its own size.
	 * @return the image, or null if no member can be made of the file
	 */
	public static BufferedImage getBufferedImage(File file)
	{
		try
		{
			VisualMember[] members = VisualMember.createVisualMember(file, null);
			// Null or empty means nothing drawable could be made of the file.
			if (members == null || members.length == 0) return null;
			VisualMember m = members[0];
			// BufferedImage rejects a zero width or height, so each side is at least one pixel.
			BufferedImage bi = new BufferedImage(Math.max(1, m.getWidth()), Math.max(1, m.getHeight()), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			m.paint(g, true);
			g.dispose();
			return bi;
		}
		catch (Exception e)
		{
			// Any failure, reading or painting, is logged and reported as null.
			ErrorManager.println(e);
			return null;
		}
	}
}
