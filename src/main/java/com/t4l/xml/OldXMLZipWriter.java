package com.t4l.xml;

import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

/** Writes an XMLSerializable object and its resources to a zip file.
	The zip is first written to a temp file, then copied next to the
	destination and renamed over it.
**/
public class OldXMLZipWriter {
    public final File file;
    public final XMLSerializable obj;
    boolean compareResources = true;
    String originalXMLEntryName = "main.xml";

    public OldXMLZipWriter(File destination, XMLSerializable object) throws IOException {
        this(destination, object, true);
    }

    public OldXMLZipWriter(File destination, XMLSerializable object, boolean compareResources) throws IOException {
        if (destination == null) {
            throw new NullPointerException("Destination is null");
        }
        file = destination;
        obj = object;
        this.compareResources = compareResources;
    }

    public void run() throws IOException {
        if (file.isDirectory())
            throw new IOException(
                    "The destination filename has the same name as an existing directory.  Please choose another name for your saved file, or rename the directory \""
                            +file.getName()+"\"."
            );
        // The zip is built in the system temp folder first, so a failed write leaves the
        // destination untouched.
        File temp = File.createTempFile("xml",null);
        temp.createNewFile();
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(temp);
        } catch (IOException ex) {
            System.err.println("exists: "+file.exists()+" size: "+file.length());
            throw ex;
        }

        try {
            ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));

            //Set compression mode
            out.setMethod(ZipOutputStream.DEFLATED);

            //Set compression level
            out.setLevel(Deflater.BEST_COMPRESSION);

            //Compress the file
            ZipResourceManager zipResourceManager = new ZipResourceManager(feedbackMonitor, compareResources);
            // Priority 4 is the highest that flush handles, so the main XML entry is written
            // before every resource.
            zipResourceManager.addUniqueResource(originalXMLEntryName, new XMLResourceWriter(obj, zipResourceManager), 4);
            zipResourceManager.flush(out);
            out.close();
        }
        catch (IOException e) {
            try { fileOut.close(); }
            catch (IOException ex) { }
            throw e;
        }

        //Copy the temp file next to the destination, then swap it in.
        String errmsg = null;
        // The second copy is made in the destination's own folder so the final rename stays within
        // a single directory.
        File tempFile = File.createTempFile("~~~",".tmp",file.getParentFile());
        if (tempFile==null) {
            errmsg = "Unable to create file in the selected location.";
        }
        boolean copied = false;
        try {
            MiscIO.copyFile(temp,tempFile,feedbackMonitor,"Finishing...");
            copied = true;
        }
        catch (Exception ex) {
            errmsg = ex.getLocalizedMessage();
        }
        long tempszie = temp.length();
        temp.delete();
        // The old file is replaced only if the copy finished and its length equals the built zip's
        // length. Otherwise the copy is deleted and a RuntimeException carries the first error
        // message.
        if (copied && tempszie==tempFile.length()) {
            file.delete();
            // If the rename fails, the new data stays in the temporary file and an IOException names it.
            if (!tempFile.renameTo(file))
                throw new IOException("Unable to rename \""+tempFile.getAbsolutePath()+"\" to \""+file.getName()+"\".");
        } else {
            tempFile.delete();
            if (errmsg==null)
                errmsg = "An error occurred trying to save.";
            throw new RuntimeException(errmsg);
        }
    }

    FeedbackMonitor feedbackMonitor;

    /** This is provided to show progress while writing. **/
    public void setfeedbackMonitor(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
    }
}
