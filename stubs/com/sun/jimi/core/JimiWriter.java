/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiWriter: writes an image in one format
 * through javax.imageio (JPEG with the quality of its JPGOptions), telling a
 * progress listener how far it has come.
 */
package com.sun.jimi.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.util.ProgressListener;

public class JimiWriter {
	private final String format;
	private Image source;
	private Object options;
	private ProgressListener listener;

	JimiWriter(String format) {
		this.format = format;
	}

	public void setSource(Image image) {
		source = image;
	}

	public void setOptions(Object options) {
		this.options = options;
	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	public void putImage(OutputStream out) throws JimiException {
		if (source == null) throw new JimiException("No image to write");
		Image img = new ImageIcon(source).getImage();
		int w = img.getWidth(null), h = img.getHeight(null);
		if (w <= 0 || h <= 0) throw new JimiException("The image has no size");
		// these formats take no alpha: the image goes over white
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, w, h);
		g.drawImage(img, 0, 0, null);
		g.dispose();

		Iterator writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext()) throw new JimiException("No " + format + " writer");
		ImageWriter writer = (ImageWriter) writers.next();
		try {
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (options instanceof JPGOptions && param.canWriteCompressed()) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(Math.max(0, Math.min(100, ((JPGOptions) options).getQuality())) / 100f);
			}
			if (listener != null) writer.addIIOWriteProgressListener(new Progress(listener));
			ImageOutputStream ios = ImageIO.createImageOutputStream(out);
			try {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(rgb, null, null), param);
			} finally {
				ios.close();
			}
		} catch (IOException e) {
			if (listener != null) listener.setAbort(e.getMessage());
			throw new JimiException("Could not write the " + format + " image: " + e.getMessage(), e);
		} finally {
			writer.dispose();
		}
	}

	private static class Progress implements IIOWriteProgressListener {
		private final ProgressListener listener;

		Progress(ProgressListener listener) {
			this.listener = listener;
		}

		public void imageStarted(ImageWriter source, int imageIndex) {
			listener.setStarted();
		}

		public void imageProgress(ImageWriter source, float percentageDone) {
			listener.setProgressLevel((int) percentageDone);
		}

		public void imageComplete(ImageWriter source) {
			listener.setFinished();
		}

		public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {
		}

		public void thumbnailProgress(ImageWriter source, float percentageDone) {
		}

		public void thumbnailComplete(ImageWriter source) {
		}

		public void writeAborted(ImageWriter source) {
			listener.setAbort();
		}
	}
}
