package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.bmp.BMPDecoder;
import com.sun.jimi.core.decoder.bmp.BMPDecoderFactory;
import com.t4l.image.editors.BmpImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** An ImageToolkit that provides reading and writing capabilities
 * for BMP filetypes.
 *
 */
public class BmpImageToolkit implements ImageToolkit {
	/**
	 * Both "BMPf" and "BMPF" are listed so that either spelling of the type code is accepted.
	 * writeable has only "bmp".
	 */
	public static final String[] readable = {"bmp","BMPf","BMPF"};
	public static final String[] writeable = {"bmp"};
	ImageToolkitEditor editor;
    
    static BmpImageToolkit toolkit;

    public BmpImageToolkit() {
        // The first instance built becomes the shared one that getToolkit returns. Instances built
        // later are usable but never replace it.
        if (toolkit == null) toolkit = this;
    }

    /**
     * Before any instance exists, this builds one, and the constructor stores it as the shared
     * toolkit. The check and the store are not synchronized.
     */
    public static BmpImageToolkit getToolkit() {
        if (toolkit != null) return toolkit;
        return new BmpImageToolkit();
    }
    
    /** Creates an image from the given filename.  If the file is not of a readable filetype
     * <code>null</code> will be returned.
     * The returned image may or may not be asynchronously loaded, ensure that the
     * appropriate MediaTracker calls are made to guarentee that the image is loaded.
     * With MediaTracker calls, <code>null</code> can be returned if there is an error loading the file instead of
     * throwing an exception, so care should be taken to deal with such cases.
     * 
     * @param fileName a complete path of a file
     * @param expectedFileType if null, no non-readable filetypes will be accessed
     * @throws Exception if an IOException comes up
     * @return an asynchronously loaded Image
     */
    public Image createImage(String filename, String expectedFileType) throws Exception {
        // Goes through the File overload so that the type check and stream decoding happen in one
        // place.
        return createImage(new File(filename),expectedFileType);
    }

    /** Creates an image from the given file.  If the file is not of a readable filetype
     * <code>null</code> will be returned.
     * The returned image may or may not be asynchronously loaded, ensure that the
     * appropriate MediaTracker calls are made to guarentee that the image is loaded.
     * With MediaTracker calls, <code>null</code> can be returned if there is an error loading the file instead of
     * throwing an exception, so care should be taken to deal with such cases.
     * 
     * @param ref a File reference to an image file
     * @param expectedFileType if null, no non-readable filetypes will be accessed
     * @throws Exception if an IOException comes up
     * @return an asynchronously loaded Image
     */
    public Image createImage(File file, String expectedFileType) throws Exception {
        // A null expected type skips the check and decoding is attempted. Only the exact lowercase
        // "bmp" passes, so "BMPf" is refused here even though it is listed as readable.
        if ((expectedFileType != null && !expectedFileType.equals("bmp"))) return null;
        // The FileInputStream is handed to the Jimi reader and is not closed in this method.
        return createImage(new FileInputStream(file));
    }
    
    /** Creates an image from the given bytes.  If the data is not of a readable filetype
     * <code>null</code> will be returned.
     * The returned image may or may not be asynchronously loaded, ensure that the
     * appropriate MediaTracker calls are made to guarentee that the image is loaded.
     * With MediaTracker calls, <code>null</code> can be returned if there is an error loading the file instead of
     * throwing an exception, so care should be taken to deal with such cases.
     * 
     * @param bytes a byte[] containing a raw image file
     * @param offset the offset of the byte[] to begin reading image data at
     * @param length the number of bytes to read from the given offset
     * @param expectedFileType if null, no non-readable filetypes will be accessed
     * @throws Exception if an IOException comes up
     * @return an asynchronously loaded Image
     */
    public Image createImage(byte[] bytes, int offset, int length, String expectedFileType) throws Exception {
        // Same rule as the File overload: null is accepted, and any value but "bmp" returns null.
        if ((expectedFileType != null && !expectedFileType.equals("bmp"))) return null;
        return createImage(new ByteArrayInputStream(bytes,offset,length));
    }
    
    /** Creates an image from the given bytes.  If the data is not of a readable filetype
     * <code>null</code> will be returned.
     * The returned image may or may not be asynchronously loaded, ensure that the
     * appropriate MediaTracker calls are made to guarentee that the image is loaded.
     * With MediaTracker calls, <code>null</code> can be returned if there is an error loading the file instead of
     * throwing an exception, so care should be taken to deal with such cases.
     * 
     * @param bytes a byte[] containing a raw image file
     * @param expectedFileType if null, no non-readable filetypes will be accessed
     * @throws Exception if an IOException comes up
     * @return an asynchronously loaded Image
     */
    public Image createImage(byte[] bytes, String expectedFileType) throws Exception {
        // Passes the whole array, so a null array throws NullPointerException before any type
        // check.
        return createImage(bytes,0,bytes.length,expectedFileType);
    }

    /**
     * Decodes with the Jimi BMP decoder factory. The decoder created here is never used; the
     * reader builds its own decoder from decoderFactory.
     */
    public Image createImage(InputStream in) throws Exception {
        MemoryJimiImageFactory factory = new MemoryJimiImageFactory();
        BMPDecoderFactory decoderFactory = new BMPDecoderFactory();
        BMPDecoder decoder = (BMPDecoder) decoderFactory.createDecoder();
        MyReader reader = new MyReader(this,factory,decoderFactory,in);
        // Blocking mode makes the producer return only after decoding, so the Image does not
        // depend on later asynchronous loading from the stream.
        reader.setBlocking(true);
        ImageProducer toUse = reader.getImageProducer();
        return Toolkit.getDefaultToolkit().createImage(toUse);
    }
    
    /** Returns an array of all the filetypes this ImageToolkit supports reading from.
     * @return the array of supported readable filetypes */
    public String[] getReadableFileTypes() {
        return readable;
    }
    
    /** Returns an array of all the filetypes this ImageToolkit supports writing to.
     * @return the array of supported writeable filetypes */
    public String[] getWriteableFileTypes() {
        return writeable;
    }
    
    
    /** Returns false if the filetype is not supported or a call to
     * <code>editFileType</code> and thus the option editor would throw
     * an UnsupportedOperationException.
     * @param fileType 
     * @return true if an option editor exists for this filetype
     */
    public boolean isEditable(String fileType) {
        return false;
    }
    
    /** This toolkit has no output options to edit, so this method does nothing.
     * @param fileType the fileType to edit
     * @param frameTitle the settings to edit
     * @param host the host frame to attach to
     */
    public void editFileType(String fileType, String frameTitle,javax.swing.JFrame host) {
    }
    
    
    /** Writes the image to the File referenced.  Uses the fileType and options specified when
     * setting up the ImageToolkit instance.
     * 
     * @param who the paintable to write an image of
     * @param out the File to output to
     * @param fileType the type of the image to output
     * @return null if no error occurs, a String message, if an error occurs
     */
    public String writeImage(com.t4l.awt.Paintable who, File out, String fileType, Object options) {
        try {
            // If writeImage throws, stream.close is skipped and the file handle stays open until
            // the catch returns.
            FileOutputStream stream = new FileOutputStream(out); 
            String errorMessage = writeImage(who,stream,fileType,options);
            stream.close();
            return errorMessage;
        }
        catch (java.io.IOException e) {
            com.t4l.error.ErrorManager.println(e);
            // The message is returned rather than thrown, because callers treat any non-null
            // result as an error.
            return "An IO error occurred while trying to prepare the file to write to.";
        }
        catch (Throwable t) {
            com.t4l.error.ErrorManager.println(t);
            return t.toString();
        }
    }
    
    /** Sends the image to the OutputStream supplied in BMP format, painted over a white background.
     * 
     * @param who the paintable to write an image of
     * @param out the OutputStream to use
     * @param fileType the type of the image to output
     * @return null if no error occurs, a String message, if an error occurs
     */
    public String writeImage(com.t4l.awt.Paintable who, OutputStream out, String fileType, Object options) {
		// closet stays null when the image is reused from BufferedImagePaintable; checkinImage is
		// then called with null.
		java.awt.image.BufferedImage closet = null;
		BufferedImage use;
		if (who instanceof com.t4l.image.BufferedImagePaintable)
			use = ((BufferedImagePaintable)who).image;
		else {
			// Other paintables are drawn into a pooled ARGB buffer first so they can be put onto
			// the background in one drawImage call.
			closet = ImageUtilities.checkoutImage(who.getWidth(),who.getHeight(),java.awt.image.BufferedImage.TYPE_INT_ARGB);
			use = closet;
            java.awt.Graphics2D g = use.createGraphics();
            who.paint(g,true);
            g.dispose();
		}
        
		// BMP has no alpha channel, so the image is flattened onto opaque white in an RGB buffer.
		// Fully transparent pixels come out white, not black.
		BufferedImage correctedPaint = ImageUtilities.checkoutImage(who.getWidth(),who.getHeight(),java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D pg = correctedPaint.createGraphics();
		pg.setColor(java.awt.Color.white);
		pg.fillRect(0,0,correctedPaint.getWidth(),correctedPaint.getHeight());
		pg.drawImage(use,0,0,null);
		pg.dispose();
		use = correctedPaint;
        
		// Try ImageIO reflectively first; fall back to Jimi if it is unavailable or unsuccessful
		boolean failed = true;
		String errorMessage = null;
		// ImageIO is found by reflection so this class still loads and runs where javax.imageio
		// does not exist. Any failure falls back to Jimi.
		try {
			// The three parameter classes are looked up once and kept in static fields; later
			// calls reuse them.
			java.lang.reflect.Method m = Class.forName("javax.imageio.ImageIO").getMethod("write",new Class[]{
                renderedImageTypeCache != null? renderedImageTypeCache : (renderedImageTypeCache = lookupClass("java.awt.image.RenderedImage")),
                stringTypeCache != null? stringTypeCache : (stringTypeCache = lookupClass("java.lang.String")),
                outputStreamTypeCache != null? outputStreamTypeCache : (outputStreamTypeCache = lookupClass("java.io.OutputStream")),});
			Boolean success = (Boolean)m.invoke(null,new Object[]{use,"bmp",out});
			// A false result from ImageIO.write means no BMP writer was found, so failed stays
			// true and Jimi is tried.
			if (success != null) failed = !success.booleanValue();
		}
		catch (ClassNotFoundException c) {
		}
		catch (Throwable t) {
		}
		try {
			if (failed) {
				JimiWriter toUse = Jimi.createJimiWriter("image/bmp",out);
				toUse.setSource(use);
				toUse.putImage(out);
				failed = false;
			}
		} catch (Exception je) {
			// A Jimi failure is printed and its message is returned to the caller.
			System.err.println(je);
			errorMessage = je.toString();
		}
		// Both pooled buffers go back to the pool after the write attempts, whichever path was
		// taken.
		ImageUtilities.checkinImage(closet);
		ImageUtilities.checkinImage(correctedPaint);
        return errorMessage;
    }
    
    /**
     * A missing core class is turned into NoClassDefFoundError, which the Throwable catch in
     * writeImage absorbs into the Jimi fallback.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    static Class renderedImageTypeCache,stringTypeCache,outputStreamTypeCache;
    
    /**
     * JimiReader's constructor is protected, so this subclass exists to build a reader from an
     * explicit factory, decoder factory and stream.
     */
    static class MyReader extends com.sun.jimi.core.JimiReader {
        final BmpImageToolkit owner;
        protected MyReader(BmpImageToolkit owner, com.sun.jimi.core.JimiImageFactory factory, com.sun.jimi.core.JimiDecoderFactory decoderFactory, InputStream source) throws com.sun.jimi.core.JimiException {
            super(factory,decoderFactory,source);
            this.owner = owner;
        }

    }

	public ImageToolkitEditor getEditor() {
		// Built lazily once per instance and then reused.
		if (editor == null) editor = new BmpImageToolkitEditor(this);
        return editor;
	}

}
