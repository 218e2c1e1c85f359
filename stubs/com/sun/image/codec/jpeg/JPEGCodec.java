/*
 * Stand-in for the JDK's former com.sun.image.codec.jpeg.JPEGCodec: makes JPEG
 * encoders and decoders that hand on to the javax.imageio JPEG reader and
 * writer; the encoder writes with the quality of its JPEGEncodeParam. (Besides
 * the project, batik's TIFF codec links against these classes.)
 */
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

	/** The settings of one image: kept as given, handed back. */
	private static class Param implements JPEGEncodeParam {
		float quality = 0.75f;
		int width, height, bands;
		int densityUnit, xDensity = 1, yDensity = 1, restartInterval;
		JPEGQTable[] tables = new JPEGQTable[4];

		Param(int width, int height, int bands) {
			this.width = width;
			this.height = height;
			this.bands = bands;
		}

		public void setQuality(float quality, boolean forceBaseline) {
			this.quality = Math.max(0, Math.min(1, quality));
		}

		public float getQuality() {
			return quality;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getDensityUnit() {
			return densityUnit;
		}

		public void setDensityUnit(int unit) {
			densityUnit = unit;
		}

		public int getXDensity() {
			return xDensity;
		}

		public void setXDensity(int density) {
			xDensity = density;
		}

		public int getYDensity() {
			return yDensity;
		}

		public void setYDensity(int density) {
			yDensity = density;
		}

		public int getRestartInterval() {
			return restartInterval;
		}

		public void setRestartInterval(int interval) {
			restartInterval = interval;
		}

		/** No subsampling: the javax.imageio writer decides its own. */
		public int getHorizontalSubsampling(int component) {
			return 1;
		}

		public int getVerticalSubsampling(int component) {
			return 1;
		}

		public JPEGQTable getQTable(int tableNum) {
			return tables[tableNum];
		}

		public void setQTable(int tableNum, JPEGQTable table) {
			tables[tableNum] = table;
		}

		public void setImageInfoValid(boolean valid) {
		}

		public void setTableInfoValid(boolean valid) {
		}

		public Object clone() {
			try {
				Param p = (Param) super.clone();
				p.tables = (JPEGQTable[]) tables.clone();
				return p;
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e.toString());
			}
		}
	}

	public static JPEGEncodeParam getDefaultJPEGEncodeParam(Raster raster, int colorID) {
		return new Param(raster.getWidth(), raster.getHeight(), raster.getNumBands());
	}

	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return createJPEGDecoder(in, null);
	}

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in, JPEGDecodeParam param) {
		return new JPEGImageDecoder() {
			private Param decoded;

			private Object read(boolean raster) throws IOException {
				ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("jpeg").next();
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				try {
					reader.setInput(iis);
					Object out = raster ? (Object) reader.readRaster(0, null) : reader.read(0);
					decoded = new Param(reader.getWidth(0), reader.getHeight(0), 0);
					return out;
				} finally {
					reader.dispose();
					iis.close();
				}
			}

			public BufferedImage decodeAsBufferedImage() throws IOException {
				return (BufferedImage) read(false);
			}

			public Raster decodeAsRaster() throws IOException {
				return (Raster) read(true);
			}

			public JPEGDecodeParam getJPEGDecodeParam() {
				return decoded;
			}
		};
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return createJPEGEncoder(out, null);
	}

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out, final JPEGEncodeParam initial) {
		return new JPEGImageEncoder() {
			private JPEGEncodeParam param = initial;

			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				return new Param(image.getWidth(), image.getHeight(), image.getRaster().getNumBands());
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
				write(new IIOImage(image, null, null));
			}

			public void encode(Raster raster) throws IOException {
				write(new IIOImage(raster, null, null));
			}

			private void write(IIOImage image) throws IOException {
				ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam p = writer.getDefaultWriteParam();
				p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				p.setCompressionQuality(param != null ? param.getQuality() : 0.75f);
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				try {
					writer.setOutput(ios);
					writer.write(null, image, p);
				} finally {
					writer.dispose();
					ios.close();
				}
			}
		};
	}
}
