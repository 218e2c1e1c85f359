/*
 * Reads GIF data into an Image and writes any Paintable out as a single-frame GIF. The file, path
 * and byte-array readers check the expected type and then funnel into createImage(InputStream),
 * which decodes with Gif and renders frame 0. On the writing side, writeImage(File) opens a stream
 * for writeImage(OutputStream). That method gets a BufferedImage, reads palette choices from
 * roaming preferences and hands them to exportGif. Failures come back as a message string and
 * success as null.
 */
package com.t4l.image;

import com.t4l.awt.ColorReducer;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class GifImageToolkit implements ImageToolkit {

	/**
	 * Type names reported as readable; only "gif" is offered for writing.
	 */
	public static final String[] gifNames = {"gif","GIFf","GIFF"};
	public static final String[] gif = {"gif"};
	public static final String[] empty = new String[0];
	
	public Image createImage(String filename, String expectedFileType) throws Exception {
		return this.createImage(new File(filename),expectedFileType);
	}
	
	/**
	 * The type check is case-sensitive: only null or exactly "gif" reaches the decoder, and
	 * anything else returns null without opening the file. The finally block closes the stream
	 * whether decoding returns or throws, and the catch rethrows the exception unchanged.
	 */
	public Image createImage(File f, String expectedFileType) throws Exception{
		if ((expectedFileType!=null)&&(!expectedFileType.equals("gif")))
			return null;
		FileInputStream in = new FileInputStream(f);
		try {
			return createImage(in);
		} catch (Exception e) {
			throw e;
		} finally {
			in.close();
		}
	}

	public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception{
		if ((expectedFileType!=null)&&(!expectedFileType.equals("gif")))
			return null;
		// The stream covers only array[offset, offset+length).
		return createImage(new ByteArrayInputStream(array,offset,length));
	}
	public Image createImage(byte[] array, String expectedFileType) throws Exception{
		return createImage(array,0,array.length,expectedFileType);
	}
	public Image createImage(InputStream in) throws Exception{
		Gif gifImage = new Gif(in);
		return gifImage.renderFrame(0);
	}

	public String[] getReadableFileTypes() {
		return gifNames;
	}

	public String[] getWriteableFileTypes() {
		return gif;
	}

	/**
	 * A null type counts as editable, as does "gif"; every other string is rejected.
	 */
	public boolean isEditable(String type) {
		if ((type!=null)&&(!type.equals("gif")))
			return false;
		return true;
	}
	
	GifImageToolkitEditor editor;
	/**
	 * Always returns null; GIF options are handled by editFileType's dialog instead.
	 */
	public ImageToolkitEditor getEditor() {
		return null;
	}
	
	public static GifFramePanel getGifFramePanel() {
		return new GifFramePanel();
	}

	GifFramePanel gifFramePanel;
	/**
	 * One GifFramePanel is created lazily and reused across calls. The settings string is applied
	 * to it before each showDialog, so a dialog always opens with the caller's current settings.
	 */
	public void editFileType(String type, String settings, JFrame host) {
		if (gifFramePanel==null)
			gifFramePanel = this.getGifFramePanel();
		
		gifFramePanel.setSettings(settings);
		
		gifFramePanel.showDialog(host,"Gif Options",true,true);
	}

	/**
	 * The palette is chosen in priority order: grayscale wins over standard, and both win over a
	 * palette reduced from the image. The image is then redrawn into a TYPE_BYTE_INDEXED copy
	 * using that palette and encoded as one frame whose logical display matches the image size.
	 */
	public static void exportGif(BufferedImage bi, OutputStream out, int numColors, boolean grayscale, boolean standard, boolean applyDiffusion) throws Exception {
		long t1 = System.currentTimeMillis();
		
		IndexColorModel model;
		
		if (grayscale) {
            // The gray ramp spreads numColors levels evenly over 0..255 as i*255/(n-1); for n=4
            // this gives 0, 85, 170, 255. If numColors is 1, the divisor is zero and integer
            // division throws.
            byte[] grayValues = new byte[numColors];
            for (int i = 0; i < grayValues.length; i++)
                grayValues[i] = (byte)((i * 255)/(grayValues.length-1));
            model = new IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
		} else if (standard) {
			int[] array = new int[256];
			int i=0;
			for (i=0;i<216;i++) {
				// The 216 entries form a 6x6x6 cube stepping by 51 per channel; the last 40 are
				// grays stepping by 6 (i=217 gives 6).
				array[i]=((i/36)*51<<16)|((i/6%6)*51<<8)|(i%6*51);
			}
			for (i=216;i<256;i++) {
				int v = (i-216)*256/40;
				array[i]=(v<<16)|(v<<8)|v;
			}
			// Eight-bit model of 256 opaque entries: hasAlpha is false and the transparent index
			// is -1.
			model = new IndexColorModel(8,256,array,0,false,-1,0);
		} else {
            // Builds a palette of at most numColors entries from the colors actually present in
            // bi.
            ColorReducer cr = new ColorReducer();
            cr.addImage(bi);
            cr.reduceTo(numColors);
            model = cr.getIndexColorModel(false);
		}
		
		long t2 = System.currentTimeMillis();
		
		
        // Drawing the source into an indexed image makes AWT map each pixel onto an entry of the
        // chosen palette.
        BufferedImage bi2 = new BufferedImage(bi.getWidth(),bi.getHeight(),BufferedImage.TYPE_BYTE_INDEXED,model);
        Graphics g = bi2.getGraphics();
        bi2.getGraphics().drawImage(bi,0,0,null);
        g.dispose();
		
		long t3 = System.currentTimeMillis();
		
		Gif gifenc = new Gif(model,(int)0xFFFFFFFF);
		
		//add frame
		gifenc.addFrame(bi2,true);
		
		//add logical display area
		gifenc.setLogicalDisplay(new Dimension(bi2.getWidth(),bi2.getHeight()),(int)0xFFFFFFFF);
		
		//save image
		gifenc.encode(out);

		long t4 = System.currentTimeMillis();
		
		bi.flush();
		bi2.flush();
	}

	public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			String s = writeImage(paintable,out,fileType,settings);
			out.close();
			return s;
		} catch (IOException e) {
			ErrorManager.println(e);
			return "An IO error occurred while trying to prepare the file to write to.";
		} catch (Throwable t) {
			ErrorManager.println(t);
			return t.toString();
		}
	}
	
	/**
	 * newImage is non-null only when this method checked out its own buffer, so only that buffer
	 * is handed back at the end. A BufferedImagePaintable's image is used as-is. The preference
	 * defaults are 256 colors, with grays, basic and diffusion all false.
	 */
	public String writeImage(Paintable paintable, OutputStream os, String fileType, Object settings) {
		//we have to export the image using a known exporter
		BufferedImage newImage = null;
		BufferedImage theImage;
		if (paintable instanceof BufferedImagePaintable) {		
			theImage = ((BufferedImagePaintable)paintable).image;
		} else {
			newImage = ImageUtilities.checkoutImage(paintable.getWidth(),paintable.getHeight(),BufferedImage.TYPE_INT_ARGB);
			theImage = newImage;
			Graphics2D g = theImage.createGraphics();
			paintable.paint(g, true);
			g.dispose();
		}
		String error = null;
		try {
			exportGif(	theImage,os,PreferenceManager.roaming.getInt("gifimagetoolkit.gifFrameExport.colors",256),
						PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.grays", false),
						PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.basic", false),
						PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.diffusion", false)
						);
		} catch (Throwable t) {
			ErrorManager.println(t);
			error = "An error occurred while trying to export a gif image.  Please see the error log for more information.";
		}
		// Runs on both success and failure, because the try above catches every Throwable.
		ImageUtilities.checkinImage(newImage);
		return error;
	}
	
	
	
}
