/*
 * Stand-in for QuickTime for Java's quicktime.std.image.GraphicsExporter: writes
 * the image of a drawing surface to a file through javax.imageio, in the format
 * of its four-character file type ('JPEG', 'PNGf', 'TIFF', 'BMPf', 'GIFf',
 * 'PICT').
 */
package quicktime.std.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.comp.Component;
import quicktime.util.QTUtils;

public class GraphicsExporter extends Component {
	private static final int EXPORTER_TYPE = 0x67726578; // 'grex'

	private final int fileType;
	private QDGraphics input;
	private GraphicsImporter inputImporter;
	private File output;
	private int horizontalResolution = 72, verticalResolution = 72;

	public GraphicsExporter(int fileType) throws QTException {
		super(EXPORTER_TYPE, fileType);
		this.fileType = fileType;
	}

	public void setInputGWorld(QDGraphics gworld) {
		input = gworld;
		inputImporter = null;
	}

	public void setInputGraphicsImporter(GraphicsImporter importer) {
		inputImporter = importer;
		input = null;
	}

	/** Draws the input image into the given surface. */
	public void drawInputImage(QDGraphics graphics, QDRect srcRect, QDRect destRect) throws QTException {
		if (inputImporter == null) throw new QTException("No input importer", -50);
		inputImporter.draw(graphics, destRect);
	}

	public void setOutputFile(QTFile file) {
		output = file;
	}

	/**
	 * Only stored here and never written into the file, unlike QuickTime's exporter, which records
	 * it in the output.
	 */
	public void setResolution(int horizontal, int vertical) {
		horizontalResolution = horizontal;
		verticalResolution = vertical;
	}

	public int getHorizontalResolution() {
		return horizontalResolution;
	}

	public int getVerticalResolution() {
		return verticalResolution;
	}

	/** Writes the input image to the output file and returns the number of bytes written. */
	public int doExport() throws QTException {
		if (output == null) throw new QTException("No output file", -50);
		BufferedImage image = input != null ? input.getImage() : inputImporter != null ? inputImporter.getImage() : null;
		if (image == null) throw new QTException("No input image", -50);
		String code = QTUtils.fromOSType(fileType);
		String format = code.equals("JPEG") ? "jpeg" : code.equals("PNGf") ? "png" : code.equals("TIFF") ? "tiff"
				: code.equals("BMPf") ? "bmp" : code.equals("GIFf") ? "gif" : code.equals("PICT") ? "pict" : null;
		if (format == null) throw new QTException("No exporter for the file type '" + code + "'", -2003);
		if (!format.equals("png") && !format.equals("tiff")) {
			// these writers take no alpha: flatten over white
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = rgb;
		}
		try {
			if (!ImageIO.write(image, format, output)) throw new QTException("No " + format + " writer", -2003);
		} catch (IOException e) {
			throw new QTException("Could not write " + output + ": " + e.getMessage(), -61);
		}
		return (int) output.length();
	}
}
