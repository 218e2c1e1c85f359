/*
 * Fetches a file's icon through a native call into a byte buffer borrowed from Closet, decodes the
 * returned byte count as TIFF, and returns the image, or null if either step throws.
 */
package com.t4l.mac;

import com.t4l.Closet;
import com.t4l.image.QTImageToolkit;
import com.t4l.mac.jni.MacIO;

import java.awt.image.BufferedImage;
import java.io.File;

public class MacMiscIO {
    
    public static BufferedImage getFileIconImage(File file){
        BufferedImage image = null;
        // The buffer goes back to Closet in the finally block, even when the native call or
        // decoding fails.
        byte[] array = Closet.getByteArray(1 * 100 * 1280);
        try {
            int length = com.t4l.mac.jni.MacIO.getIcon(file.getAbsolutePath(), array);
            QTImageToolkit tk = new QTImageToolkit();
            image = (BufferedImage)tk.createImage(array, 0, length, "tiff");
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            Closet.putByteArray(array);
        }
        return image;
    }
    
    
    
}
