/*
 * Writes Paintables as JPEG through the Jimi library; reading is not offered, so every createImage
 * returns null and the readable list is empty. writeImage(File) opens a stream for
 * writeImage(OutputStream). That method flattens the image onto white, applies a quality from
 * roaming preferences, and encodes with a Jimi writer that carries the progress listener when one
 * is set. The first instance constructed is kept as the shared toolkit returned by getToolkit.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.util.ProgressListener;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class JimiJpegImageToolkit implements ImageToolkit, HasProgressListener {

    ImageToolkitEditor editor;

    public static final String[] readable = new String[] {};
    public static final String[] writeable = new String[] {"jpg","jpeg"};

    public Image createImage(String filename, String expectedFileType) throws Exception {
        return null;
    }
    public Image createImage(File f, String expectedFileType) throws Exception {
        return null;
    }
    public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception{
        return null;
    }

    private static JimiJpegImageToolkit toolkit;
    /**
     * Only the first instance is recorded; later constructions leave the shared toolkit unchanged.
     */
    public JimiJpegImageToolkit() {
        if (toolkit==null)
            toolkit = this;
    }
    public Image createImage(byte[] array, String expectedFileType) throws Exception{   
        return null;
    }
    public Image createImage(InputStream in) throws Exception{
        return null;
    }

    public String[] getReadableFileTypes() {
        return readable;
    }

    public String[] getWriteableFileTypes() {
        return writeable;
    }

    /**
     * Always false, and editFileType does nothing; JPEG options are reached through getEditor
     * instead.
     */
    public boolean isEditable(String type) {
        return false;
    }

    public void editFileType(String type, String settings, JFrame host) {
        
    }

    /**
     * Opening or closing the file produces the fixed IO message; any other Throwable is returned
     * as its toString.
     */
    public String writeImage(Paintable paintable, File file, String type, Object settings) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            String s = writeImage(paintable,out,type,settings);
            out.close();
            return s;
        } catch (IOException e) {
            ErrorManager.println(e);
            return "An IO error occurred while trying to prepare the file to write to.";
        } catch (Throwable t){
            ErrorManager.println(t);
            return t.toString();
        }
    }
    /**
     * A non-buffered Paintable is painted with quality hints into a checked-out ARGB buffer. The
     * white-filled copy then replaces it as the image to encode, so both checked-out buffers are
     * returned at the end, on success or after a caught exception.
     */
    public String writeImage(Paintable paintable, OutputStream s, String type, Object settings) {
        BufferedImage newImage = null;
        BufferedImage image;
        if (paintable instanceof BufferedImagePaintable) {      
            image = ((BufferedImagePaintable)paintable).image;
        } else {
            newImage = ImageUtilities.checkoutImage(paintable.getWidth(),paintable.getHeight(),BufferedImage.TYPE_INT_ARGB);
            image = newImage;
            Graphics2D g = image.createGraphics();
            g.setRenderingHints(VisualComponent.qualityHints);
            paintable.paint(g, true);
            g.dispose();
        }
        //Jimi and jpgs do not do transparency,
        //  so specify white as the background color
        BufferedImage fImage = ImageUtilities.checkoutImage(paintable.getWidth(),paintable.getHeight(),BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = fImage.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0,0,fImage.getWidth(),fImage.getHeight());
        g.drawImage(image,0,0,null);
        g.dispose();
        image = fImage;
        //end transparency fix
        float quality = PreferenceManager.roaming.getFloat("jpegimagetoolkit.jpegFrameExport.compression",80f);
        String result = null;
        try {
            JimiWriter writer = Jimi.createJimiWriter("image/jpeg",s);
            JPGOptions options = new JPGOptions();
            options.setQuality((int)quality);
            writer.setOptions(options);
            
            writer.setSource(image);
            // The listener is attached only when one was set before this call.
            if (listener!=null)
                writer.setProgressListener(listener);
            // Failures are printed to standard error and reported through the returned message.
            writer.putImage(s);
        } catch (Exception e) {
            System.err.println(e);
            result = e.toString();
        }
        ImageUtilities.checkinImage(newImage);
        ImageUtilities.checkinImage(fImage);
        return result;
    }
   
    /**
     * Keeps a reference to the toolkit alongside the Jimi reader state; the factories and stream
     * go straight to JimiReader.
     */
    static class MyReader extends JimiReader {
        final JimiJpegImageToolkit toolkit;
        protected MyReader(JimiJpegImageToolkit toolkit, JimiImageFactory imageFactory,
                        JimiDecoderFactory decoderFactory, InputStream input)
                       throws JimiException {
            super(imageFactory,decoderFactory,input);
            this.toolkit = toolkit;
        }
    }

    public ImageToolkitEditor getEditor() {
        // Created on first request and reused afterwards.
        if (editor==null)
            editor = new JpegImageToolkitEditor(this);
        
        return editor;
    }

    /**
     * If no instance exists yet, the new one made here records itself in the constructor, so every
     * later call returns that same object.
     */
    public static JimiJpegImageToolkit getToolkit() {
        if (toolkit!=null) return toolkit;
        return new JimiJpegImageToolkit();
    }

    public boolean supportsProgressListener() {
        return true;
    }

    /**
     * Null by default; whatever is set here is handed to each JimiWriter created by later
     * writeImage calls.
     */
    ProgressListener listener;
    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }
    public ProgressListener getProgressListener() {
        return listener;
    }
}
