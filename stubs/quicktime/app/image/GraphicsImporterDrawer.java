/*
 * Stand-in for QuickTime for Java's older quicktime.app.image.GraphicsImporterDrawer
 * (same as quicktime.app.view.GraphicsImporterDrawer).
 */
package quicktime.app.image;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.image.GraphicsImporter;

public class GraphicsImporterDrawer extends quicktime.app.view.GraphicsImporterDrawer {
	public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
		super(importer);
	}

	public GraphicsImporterDrawer(QTFile file) throws QTException {
		super(file);
	}
}
