/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGCodec: makes JPEG
 * encoders and decoders that hand on to the javax.imageio JPEG reader and
 * writer; the encoder writes with the quality of its JPEGEncodeParam.
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {
	private JPEGCodec() {
	}

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				Iterator readers = ImageIO.getImageReadersByFormatName("jpeg");
				ImageReader reader = (ImageReader) readers.next();
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				try {
					reader.setInput(iis);
					return reader.read(0);
				} finally {
					reader.dispose();
					iis.close();
				}
			}
		};
	}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			private JPEGEncodeParam param = new JPEGEncodeParam();

			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				return new JPEGEncodeParam();
			}

			public void setJPEGEncodeParam(JPEGEncodeParam param) {
				this.param = param;
			}

			public void encode(BufferedImage image) throws IOException {
				if (image.getColorModel().hasAlpha()) {
					// the JPEG writer takes no alpha
					BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = rgb.createGraphics();
					g.drawImage(image, 0, 0, null);
					g.dispose();
					image = rgb;
				}
				ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam p = writer.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				p.setCompressionQuality(param.getQuality());
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				try {
					writer.setOutput(ios);
					writer.write(null, new IIOImage(image, null, null), p);
				} finally {
					writer.dispose();
					ios.close();
				}
			}
		};
	}
}
