/*
 * Saves an XMLSerializable object as a zip archive by building the archive in a system temp file,
 * copying it into a second temp file beside the destination, and then replacing the destination by
 * rename. run() hands the object to a ZipResourceManager as its top-priority entry, and the
 * manager's flush writes it and any other scheduled resources into a deflate-compressed
 * ZipOutputStream. A FeedbackMonitor, if set before run(), shows progress and lets cancellation
 * stop the save. A FileLock on the destination, if given, is released just before the replacement.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipWriter {
    private static final String BUNDLE_NAME = "com.t4l.xml.resources.messages";

    /**
     * Public and static so that ZipResourceManager can build its progress notes from the same
     * message bundle.
     */
    public static Strings strings = new Strings(BUNDLE_NAME);

    public final File file;

    public final XMLSerializable obj;

    /**
     * Passed to ZipResourceManager, where true makes resources with equal size and checksum be
     * stored once, reusing the first name.
     */
    boolean compareResources = true;

    /**
     * Name of the zip entry holding the object's own XML, added at priority 4, which flush writes
     * before any lower priority.
     */
    String originalXMLEntryName = "main.xml";

    /**
     * Held until the copy has succeeded, then released and its channel closed just before the
     * destination is deleted.
     */
    FileLock lock = null;

    FeedbackMonitor feedbackMonitor;

    public XMLZipWriter(File destination, XMLSerializable object) throws IOException {
        this(destination, object, true);
    }

    public XMLZipWriter(File destination, XMLSerializable object, boolean compareResources) throws IOException {
        this(destination, object, compareResources, null);
    }

    public XMLZipWriter(File destination, XMLSerializable object, boolean compareResources, FileLock lock) throws IOException {
        // Only the destination is checked; a null object is accepted here.
        if (destination == null) throw new NullPointerException(strings.get("XMLZipWriter.OutputDestinationNullError"));
        this.file = destination;
        this.obj = object;
        this.compareResources = compareResources;
        this.lock = lock;
    }

    public void run() throws IOException {
        if (file.isDirectory()) throw new IOException(strings.get("XMLZipWriter.NameSameAsDirectoryError") + file.getName() + "\".");
        //Create a temporary file
        File temp = File.createTempFile("xml", null);
        temp.createNewFile();

        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(temp);
        }
        catch(IOException ex) {
            System.err.println("exists: " + file.exists() + " size: " + file.length());
            throw ex;
        }

        try {
            // Compression settings must be applied before the first entry is written, since they
            // affect entries that follow.
            ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
            out.setMethod(ZipOutputStream.DEFLATED);
            out.setLevel(Deflater.BEST_COMPRESSION);

            ZipResourceManager zipResourceManager = new ZipResourceManager(feedbackMonitor, compareResources);

            //Save the original xml file
            zipResourceManager.addUniqueResource(originalXMLEntryName, new XMLResourceWriter(obj, zipResourceManager), 4);

            //Flush and close all remaining resources
            zipResourceManager.flush(out);

            //Close the stream
            out.close();
        }
        catch (IOException ex) {
            // The file stream is closed so the temp file is not left open, and the original
            // exception is rethrown.
            try {
                //Close the stream
                fileOut.close();
            }
            catch (IOException ex1) {
            }

            throw ex;
        }

        // Checked after the archive is complete but before the destination is touched, so
        // cancelling here leaves the existing file unchanged.
        if ((feedbackMonitor != null) && feedbackMonitor.isCancelled()) throw new UserCancelledException();

        String errmsg = null;
        // Made in the destination's directory so the final renameTo stays within one directory.
        File tempFile = File.createTempFile("~~~", ".tmp", file.getParentFile());
        if (tempFile == null) errmsg = strings.get("XMLZipWriter.CreateError");
        boolean copied = false;
        try {
            MiscIO.copyFile(temp, tempFile, feedbackMonitor, strings.get("XMLZipWriter.FinishingMessage"));
            copied = true;
        }
        catch (Exception ex) {
            errmsg = ex.getLocalizedMessage();
        }
        // Length is read before the delete, because a deleted file reports 0, and is compared with
        // the copy's length to catch a short copy.
        long tempszie = temp.length();
        temp.delete();

        // On failure the partial copy is removed, and a RuntimeException is thrown unless the
        // monitor reports cancellation, in which case run returns quietly with the destination
        // unchanged.
        if (!copied || (tempszie != tempFile.length())) {
            System.err.println("copied: " + copied);
            System.err.println("tempsize before delete: " + tempszie);
            if (tempFile != null) {
                System.err.println("tempFile: " + tempFile.getAbsolutePath());
                System.err.println("tempFile.length(): " + tempFile.length() + " tempFile.exists(): " + tempFile.exists());
                System.err.println("tempFile.canRead(): " + tempFile.canRead() + " tempFile.canWrite(): " + tempFile.canWrite());
            }
            if (file != null) {
                System.err.println("file: " + file.getAbsolutePath());
                System.err.println("file.length(): " + file.length() + " file.exists(): " + file.exists());
                System.err.println("file.canRead(): " + file.canRead() + " file.canWrite(): " + file.canWrite());
            }
            if (temp != null) {
                System.err.println("temp: " + temp.getAbsolutePath());
                System.err.println("temp.length(): " + temp.length() + " temp.exists(): " + temp.exists());
                System.err.println("temp.canRead(): " + temp.canRead() + " temp.canWrite(): " + temp.canWrite());
            }
            tempFile.delete();
            if (errmsg == null) errmsg = strings.get("XMLZipWriter.SaveError");
            if (feedbackMonitor == null || !feedbackMonitor.isCancelled()) throw new RuntimeException(errmsg);
        }
        else {
            if (lock != null) {
                try {
                    lock.release();
                    lock.channel().close();
                }
                catch (IOException ex) {
                }
                finally {
                    // Cleared in finally so a later run() never releases the same lock twice.
                    lock = null;
                }
            }
            // The old file is removed first because File.renameTo onto an existing file can fail
            // on some platforms.
            boolean deleted = file.delete();
            if (!deleted) {
                System.err.println("Cannot delete file: " + file);
            }
            // The rename happens even if the delete failed; the delete failure is only logged.
            if (!tempFile.renameTo(file)) throw new IOException(strings.get("XMLZipWriter.SaveError") + " " + tempFile.getAbsolutePath());
        }
    }

    /**
     * Set the feedback monitor
     * @param feedbackMonitor
     */
    public void setFeedbackMonitor(FeedbackMonitor feedbackMonitor) {
        // Takes effect only if called before run(), which passes the monitor to the manager and to
        // the copy step.
        this.feedbackMonitor = feedbackMonitor;
    }
}
