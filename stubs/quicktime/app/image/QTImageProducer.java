/*
 * Stand-in for QuickTime for Java's older quicktime.app.image.QTImageProducer
 * (same as quicktime.app.view.QTImageProducer).
 */
package quicktime.app.image;

import java.awt.Dimension;

import quicktime.QTException;

public class QTImageProducer extends quicktime.app.view.QTImageProducer {
	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
		super(drawer, size);
	}
}
