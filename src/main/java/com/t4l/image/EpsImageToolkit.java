package com.t4l.image;

import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.File;
import java.io.OutputStream;

import org.jibble.epsgraphics.EpsGraphics2D;

/** An ImageToolkit that writes EPS files.  It cannot read images.
 *
 */
public class EpsImageToolkit implements ImageToolkit {
	/**
	 * Empty, so no type ever selects this toolkit for reading; all createImage methods return
	 * null.
	 */
	public static final String[] readable = {};
	public static final String[] writeable = {"eps"};

    /** Reading is not supported by this toolkit.
     * 
     * @param fileName a complete path of a file
     * @param expectedFileType ignored
     * @return null
     */
    public Image createImage(String filename, String expectedFileType) throws Exception {
        return null;
    }

    /** Reading is not supported by this toolkit.
     * 
     * @param ref a File reference to an image file
     * @param expectedFileType ignored
     * @return null
     */
    public Image createImage(File file, String expectedFileType) throws Exception {
        return null;
    }
    
    /** Reading is not supported by this toolkit.
     * 
     * @param bytes a byte[] containing a raw image file
     * @param offset the offset of the byte[] to begin reading image data at
     * @param length the number of bytes to read from the given offset
     * @param expectedFileType ignored
     * @return null
     */
    public Image createImage(byte[] bytes, int offset, int length, String expectedFileType) throws Exception {
        return null;
    }
    
    /** Reading is not supported by this toolkit.
     * 
     * @param bytes a byte[] containing a raw image file
     * @param expectedFileType ignored
     * @return null
     */
    public Image createImage(byte[] bytes, String expectedFileType) throws Exception {
        return null;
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
    public void editFileType(String fileType, String frameTitle,javax.swing.JFrame host) {}
    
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
            // As in the BMP toolkit, the stream is not closed if writeImage throws.
            java.io.FileOutputStream stream = new java.io.FileOutputStream(out); 
            String errorMessage = writeImage(who,stream,fileType,options);
            stream.close();
            return errorMessage;
        }
        catch (java.io.IOException e) {
            com.t4l.error.ErrorManager.println(e);
            return "An IO error occurred while trying to prepare the file to write to.";
        }
        catch (Throwable t) {
            com.t4l.error.ErrorManager.println(t);
            return t.toString();
        }
    }
    
    /** Sends the image to the OutputStream supplied in EPS format.
     * 
     * @param who the paintable to write an image of
     * @param out the OutputStream to use
     * @param fileType the type of the image to output
     * @return null if no error occurs, a String message, if an error occurs
     */
    public String writeImage(com.t4l.awt.Paintable who, OutputStream out, String fileType, Object options) {
        int w = who.getWidth();
        int h = who.getHeight();
        try {
            // The bounding box is set from the paintable's size at the origin, so content painted
            // outside 0..w by 0..h is cut off.
            EpsGraphics2D g = new EpsGraphics2D("Eps Document",out,0,0,w, h);
            who.paint(g,true);
            // Flushing and closing finishes the EPS output, which is needed before the stream is
            // complete. close may also close out.
            g.flush();
            g.close();
        } catch (java.io.IOException e) {
            // IO errors are printed and reported to the caller as a message.
            e.printStackTrace();
            return "An IO error occurred while writing the EPS file.";
        }
        return null;
    }
    
    public ImageToolkitEditor getEditor() {return null;}

}
