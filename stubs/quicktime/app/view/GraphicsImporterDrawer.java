/*
 * Stand-in for QuickTime for Java's quicktime.app.view.GraphicsImporterDrawer:
 * gives the image of a GraphicsImporter to a QTImageProducer.
 */
package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer {
	private final GraphicsImporter importer;

	public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
		this.importer = importer;
	}

	public GraphicsImporterDrawer(QTFile file) throws QTException {
		this(new GraphicsImporter(file));
	}

	/** The image, read when the importer was given its data. */
	public BufferedImage getImage() {
		return importer.getImage();
	}

	public QDRect getDisplayBounds() throws QTException {
		return importer.getBoundsRect();
	}

	public QDRect getOriginalSize() throws QTException {
		return importer.getSourceRect();
	}
}
