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
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JPEGCodec {
	private JPEGCodec() {
	}

	/** The settings of one image: its size and subsampling per band; the others kept as given. */
	private static class Param implements JPEGEncodeParam {
		float quality = 0.75f;
		int width, height;
		int[] hSubsampling, vSubsampling;
		int densityUnit, xDensity = 1, yDensity = 1, restartInterval;
		JPEGQTable[] tables = new JPEGQTable[4];

		Param(int width, int height, int[] hSubsampling, int[] vSubsampling) {
			this.width = width;
			this.height = height;
			this.hSubsampling = hSubsampling;
			this.vSubsampling = vSubsampling;
		}

		/**
		 * This stub clamps the quality and ignores forceBaseline, building no quantization tables;
		 * Sun's codec scales its standard tables by the quality and keeps them to baseline values
		 * when forceBaseline is set.
		 */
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

		public int getHorizontalSubsampling(int component) {
			return hSubsampling[component];
		}

		public int getVerticalSubsampling(int component) {
			return vSubsampling[component];
		}

		/**
		 * All four tables start as null in this stub; Sun's default params come with standard
		 * tables.
		 */
		public JPEGQTable getQTable(int tableNum) {
			return tables[tableNum];
		}

		public void setQTable(int tableNum, JPEGQTable table) {
			tables[tableNum] = table;
		}

		/**
		 * This body and the next are empty in this stub, so the flags change nothing; in Sun's
		 * codec they decide whether image or table data goes into the stream.
		 */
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

	/** The writer keeps a raster's bands whole. */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(Raster raster, int colorID) {
		int[] whole = new int[raster.getNumBands()];
		Arrays.fill(whole, 1);
		return new Param(raster.getWidth(), raster.getHeight(), whole, whole);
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
					// from the frame's sampling factors
					NodeList bands = ((Element) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
							.getElementsByTagName("componentSpec");
					int[] h = new int[bands.getLength()], v = new int[h.length];
					int maxH = 1, maxV = 1;
					for (int c = 0; c < h.length; c++) {
						maxH = Math.max(maxH, h[c] = Integer.parseInt(((Element) bands.item(c)).getAttribute("HsamplingFactor")));
						maxV = Math.max(maxV, v[c] = Integer.parseInt(((Element) bands.item(c)).getAttribute("VsamplingFactor")));
					}
					for (int c = 0; c < h.length; c++) {
						h[c] = maxH / h[c];
						v[c] = maxV / v[c];
					}
					decoded = new Param(reader.getWidth(0), reader.getHeight(0), h, v);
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

			/** The writer halves a color image's color bands across and down. */
			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				int[] s = new int[image.getColorModel().getNumColorComponents()];
				Arrays.fill(s, s.length == 3 ? 2 : 1);
				s[0] = 1;
				return new Param(image.getWidth(), image.getHeight(), s, s);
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
				// Only the quality reaches the writer. Tables, density, restart interval and
				// subsampling set on the param are not applied here, unlike Sun's encoder, which
				// writes them.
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
