/*
 * Stand-in for QuickTime for Java's quicktime.qd.Pict: a PICT picture, kept as
 * its bytes (without the 512-byte file header, as in memory) and drawn through
 * the PICT reader and writer of javax.imageio.
 */
package quicktime.qd;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.util.QTHandle;

public class Pict extends QTHandle {
	/** The length of the header of a PICT file, which a picture in memory lacks. */
	private static final int FILE_HEADER = 512;

	public Pict(byte[] data) {
		super(data);
	}

	/** A picture of the given image. */
	public static Pict fromImage(BufferedImage image) throws QTException {
		try {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(rgb, "pict", out)) throw new QTException("No PICT writer", -50);
			// a picture in memory has no file header
			byte[] file = out.toByteArray();
			byte[] data = new byte[file.length - FILE_HEADER];
			System.arraycopy(file, FILE_HEADER, data, 0, data.length);
			return new Pict(data);
		} catch (IOException e) {
			throw new QTException(e.toString(), -50);
		}
	}

	/** A white picture of the given size. */
	public static Pict blank(int width, int height) throws QTException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.white);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return fromImage(image);
	}

	/** The decoded picture (read as a PICT file, whose header of zeros it lacks). */
	public BufferedImage getImage() throws QTException {
		try {
			byte[] data = getBytes();
			byte[] file = new byte[FILE_HEADER + data.length];
			System.arraycopy(data, 0, file, FILE_HEADER, data.length);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
			if (image == null) throw new QTException("Not a PICT picture", -50);
			return image;
		} catch (IOException e) {
			throw new QTException(e.toString(), -50);
		}
	}

	public QDRect getPictFrame() throws QTException {
		BufferedImage image = getImage();
		return new QDRect(image.getWidth(), image.getHeight());
	}

	/** Draws the picture into the given surface, scaled to the given rectangle. */
	public void draw(QDGraphics graphics, QDRect rect) throws QTException {
		Graphics2D g = graphics.getImage().createGraphics();
		g.drawImage(getImage(), rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(), null);
		g.dispose();
	}
}
