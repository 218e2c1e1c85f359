/*
 * Reads Windows Metafile data by handing a WmfDecoder to the AWT Toolkit as an image producer,
 * then converting the result with ImageUtilities.createBufferedImage. Every path, whether from a
 * filename, File or byte range, narrows to createImage(InputStream) after a type check. Writing is
 * not offered: writeable is empty, both writeImage overloads return null without touching their
 * target, and getEditor returns null.
 */
package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.wmf.WmfDecoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class WMFImageToolkit implements ImageToolkit {
    public static final String[] readable = new String[]{"wmf"};
    public static final String[] writeable = new String[]{};

    public Image createImage(String filename, String expectedFileType) throws Exception {
        return createImage(new File(filename), expectedFileType);
    }

    public  Image createImage(File f, String expectedFileType) throws Exception {
        // Only "wmf" or a null type proceeds; other types return null.
        if (expectedFileType != null && (!expectedFileType.equals("wmf"))) {
            return null;
        }

        return createImage(new FileInputStream(f));
    }

    public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
        // Applies the same type rule as the File overload, then reads length bytes of array
        // starting at offset.
        if (expectedFileType != null && (!expectedFileType.equals("wmf"))) {
            return null;
        }
        return createImage(new ByteArrayInputStream(array, offset, length));
    }

    public Image createImage(byte[] array, String expectedFileType) throws Exception {
        return createImage(array, 0, array.length, expectedFileType);
    }

    public Image createImage(InputStream in) throws Exception {
        WmfDecoder WDec = new WmfDecoder(in);
        // Toolkit builds the image from the decoder acting as its producer, and
        // createBufferedImage then hands the caller a BufferedImage.
        Image image = Toolkit.getDefaultToolkit().createImage(WDec);
        WDec = null;
        return ImageUtilities.createBufferedImage(image);
    }

    public String[] getReadableFileTypes() {
        return readable;
    }

    public String[] getWriteableFileTypes() {
        return writeable;
    }

    public boolean isEditable(String type) { return false; }

    public void editFileType(String type, String settings, JFrame host) {
    }

    public String writeImage(Paintable paintable, OutputStream s, String type, Object settings) {
        return null;
    }

    public String writeImage(Paintable paintable, File file, String type, Object settings) {
        return null;
    }

    public ImageToolkitEditor getEditor() {
        return null;
    }
}
