/*
 * Stand-in for QuickTime for Java's quicktime.app.view.QTImageProducer: an AWT
 * image producer for the image of a GraphicsImporterDrawer, at the given size.
 */
package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

import quicktime.QTException;

public class QTImageProducer implements ImageProducer {
	private final GraphicsImporterDrawer drawer;
	private final Dimension size;
	private ImageProducer source;

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
		this.drawer = drawer;
		this.size = new Dimension(size);
	}

	/**
	 * Draws the drawer's image once, on first use, scaled to the given size, and reuses it; later
	 * changes to the image never show, unlike QuickTime, whose producer can redraw its source.
	 */
	private synchronized ImageProducer source() {
		if (source == null) {
			BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (drawer.getImage() != null) g.drawImage(drawer.getImage(), 0, 0, size.width, size.height, null);
			g.dispose();
			source = image.getSource();
		}
		return source;
	}

	public void addConsumer(ImageConsumer ic) {
		source().addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source().isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source().removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source().startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source().requestTopDownLeftRightResend(ic);
	}
}
