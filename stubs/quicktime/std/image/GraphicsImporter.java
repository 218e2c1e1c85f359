/*
 * Stand-in for QuickTime for Java's quicktime.std.image.GraphicsImporter: reads an
 * image file or image bytes through javax.imageio (PICT through its PICT reader).
 */
package quicktime.std.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.DataRef;

public class GraphicsImporter extends Component {
	private static final int IMPORTER_TYPE = 0x67726970; // 'grip'

	private BufferedImage image;

	/** An importer for the given file type, given its data later. */
	public GraphicsImporter(int fileType) throws QTException {
		super(IMPORTER_TYPE, fileType);
	}

	public GraphicsImporter(QTFile file) throws QTException {
		this(0);
		setDataFile(file);
	}

	public GraphicsImporter(DataRef dataRef) throws QTException {
		this(0);
		setDataReference(dataRef);
	}

	public void setDataFile(File file) throws QTException {
		try {
			image = check(ImageIO.read(file));
		} catch (IOException e) {
			throw new QTException("Could not read " + file + ": " + e.getMessage(), -50);
		}
	}

	public void setDataReference(DataRef dataRef) throws QTException {
		try {
			image = check(ImageIO.read(new ByteArrayInputStream(dataRef.getBytes())));
		} catch (IOException e) {
			throw new QTException("Could not read the image: " + e.getMessage(), -50);
		}
	}

	private static BufferedImage check(BufferedImage image) throws QTException {
		if (image == null) throw new QTException("No importer for this image", -8960);
		return image;
	}

	/** The image read, or null before any data is given. */
	public BufferedImage getImage() {
		return image;
	}

	public QDRect getSourceRect() throws QTException {
		return new QDRect(image.getWidth(), image.getHeight());
	}

	public QDRect getBoundsRect() throws QTException {
		return getSourceRect();
	}

	public Pict getAsPicture() throws QTException {
		return Pict.fromImage(image);
	}

	/** Draws the image into the given surface, scaled to the given rectangle. */
	public void draw(QDGraphics graphics, QDRect dest) {
		Graphics2D g = graphics.getImage().createGraphics();
		g.drawImage(image, dest.getX(), dest.getY(), dest.getWidth(), dest.getHeight(), null);
		g.dispose();
	}
}
