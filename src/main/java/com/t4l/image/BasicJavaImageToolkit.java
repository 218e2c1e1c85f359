package com.t4l.image;

import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * This toolkit uses java.awt.Toolkit to load images, and thus is not able
 * to write any image formats. 
 * The editor will be <code>null</code>.
 */
public class BasicJavaImageToolkit implements ImageToolkit {
	/**
	 * The array is returned directly by getReadableFileTypes, so a caller that writes into it
	 * changes what this toolkit reports as readable from then on.
	 */
	String[] readTypes = {"gif", "png", "jpg", "jpeg","PNGf","GIFf"};

	/** Returns an array of all the filetypes this ImageToolkit supports reading from.
	 * @return the array of supported readable filetypes */
	public String[] getReadableFileTypes() {
		return readTypes;
	}
	
	/** Returns an array of all the filetypes this ImageToolkit supports writing to.
	 * @return the array of supported writeable filetypes */
	public String[] getWriteableFileTypes() {
		// A fresh empty array on each call tells callers that no format can be written, so they
		// never pick this toolkit for output.
		return new String[0];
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
	public Image createImage(String fileName, String expectedFileType) throws Exception {
        // The type check happens before the default toolkit is touched, so an unsupported expected
        // type gives null without opening the file.
        if (!ImageUtilities.supportsReadingFileType(this,expectedFileType)) return null;
		// The default toolkit may load the image later; a missing or corrupt file shows up as an
		// error seen through a MediaTracker, not as an exception here.
		return Toolkit.getDefaultToolkit().createImage(fileName);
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
	public Image createImage(File ref, String expectedFileType) throws Exception {
        if (!ImageUtilities.supportsReadingFileType(this,expectedFileType)) return null;
        // The type is checked again in the path-based overload, so this path runs
        // supportsReadingFileType twice. Both checks must agree.
        return createImage(ref.getAbsolutePath(),expectedFileType);
	}
	/**
	 * Loads from a URL after the same type check. The download is left to
	 * ImageUtilities.downloadImage, given null as its second argument.
	 */
	public Image createImage(URL ref, String expectedFileType) throws Exception {
        if (!ImageUtilities.supportsReadingFileType(this,expectedFileType)) return null;
        return ImageUtilities.downloadImage(ref,null);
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
        if (!ImageUtilities.supportsReadingFileType(this,expectedFileType)) return null;
        // The whole array is handed to the default toolkit, which works out the format from the
        // bytes rather than from expectedFileType.
        return Toolkit.getDefaultToolkit().createImage(bytes);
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
        if (!ImageUtilities.supportsReadingFileType(this,expectedFileType)) return null;
		// Only the bytes from offset to offset plus length are decoded, so the range must lie
		// inside the array.
		return Toolkit.getDefaultToolkit().createImage(bytes,offset,length);
	}
	
	/** Writing is not supported by this toolkit.
	 * 
     * @param who the source to write an image from
     * @param out the OutputStream to use
     * @param fileType the type of the image to output
	 * @return a String message explaining that writing is not supported
	 */
	public String writeImage(com.t4l.awt.Paintable who, OutputStream out, String fileType, Object options) { 
		// Writing fails by returning a message rather than throwing, which matches the contract
		// that null means success.
		return "The default toolkit does not support writing images of any type.";
	}
	
	/** Writing is not supported by this toolkit.
	 * 
     * @param who the source to write an image from
     * @param out the File to output to
     * @param fileType the type of the image to output
	 * @return a String message explaining that writing is not supported
	 */
	public String writeImage(com.t4l.awt.Paintable who, File out, String fileType, Object options) {
		return "The default toolkit does not support writing images of any type.";
	}
	
	/** This toolkit has no option editors, so this method always throws an UnsupportedOperationException.
	 * @param fileType the fileType to edit
	 * @param frameTitle the settings to edit
	 * @param host the host frame to attach to
     * @throws UnsupportedOperationException
	 */
	public void editFileType(String fileType, String frameTitle,javax.swing.JFrame host) {
		// This throws even though writeImage only returns a message. Callers should check
		// isEditable first; here it is always false.
		throw new UnsupportedOperationException("The default toolkit does not support writing images of any type.");
	}
	
	/** Returns false if the filetype is not supported or a call to
	 * <code>editFileType</code> and thus the option editor would throw
	 * an UnsupportedOperationException.
	 * @param fileType 
	 * @return true if an option editor exists for this filetype
	 */
	public boolean isEditable(String fileType) {return false;}

	/**
	 * There are no write options, so there is no editor and callers must handle a null result.
	 */
	public ImageToolkitEditor getEditor() {return null;}

}
