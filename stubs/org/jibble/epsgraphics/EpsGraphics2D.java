/*
 * Stand-in for jibble.org's org.jibble.epsgraphics.EpsGraphics2D: a Graphics2D
 * that writes Encapsulated PostScript, handing on to net.sf.epsgraphics 1.2
 * in RGB color.
 */
package org.jibble.epsgraphics;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.epsgraphics.ColorMode;
import net.sf.epsgraphics.EpsGraphics;

public class EpsGraphics2D extends EpsGraphics {
	/** An EPS document with the given title and bounding box, written to out. */
	public EpsGraphics2D(String title, OutputStream out, int minX, int minY, int maxX, int maxY) throws IOException {
		super(title, out, minX, minY, maxX, maxY, ColorMode.COLOR_RGB);
	}
}
