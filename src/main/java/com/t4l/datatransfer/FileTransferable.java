package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

/**
* A transferable object that maintains information about the current file.
*/
public class FileTransferable implements Transferable, ClipboardOwner {
    /**
    * The file we represent.
    */
    File file;
    /**
    * The mime-type of our file.
    */
    String mimeType;        
    /**
    * The set of dataflavors we support:
    */
    HashSet set;
    /**
    * The input stream flavor.
    */
    DataFlavor inputStreamFlavor;
    /**
    * The list flavor.
    */
    DataFlavor listFlavor = DataFlavor.javaFileListFlavor;
    /**
    * Delete this file when we lose ownership?
    */
    boolean deleteWhenFinished;
    
    /**
    * Constructor.
    * @param file the file to which we create our transferable
    * @param mimeType the mime type
    * @param deleteWhenFinished delete this file when the Transferable
    * goes out of scope?
    */
    public FileTransferable(File file, String mimeType, boolean deleteWhenFinished) {
        this.deleteWhenFinished = deleteWhenFinished;
        this.file = file;
        this.mimeType = mimeType;
        set = new HashSet();
        try                {
            // If the MIME type names a class that cannot be loaded, inputStreamFlavor stays null
            // and only the file-list flavor is offered. The stream flavor is never added to the
            // set either way, so getTransferDataFlavors and isDataFlavorSupported report only the
            // list flavor.
            inputStreamFlavor = new DataFlavor(mimeType);
        }
        catch(ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        set.add(listFlavor);
    }

    /**
    * Notification sent when we no longer have ownership of this
    * transferable.  Typically, this takes place at the
    * end of ownership, for instance a copy operation.
    */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        //if this file is a temporary file, delete it now
        if(deleteWhenFinished)
            file.delete();
    }
    
    /**
    * Retrieves the transfer data.
    */
    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException {    
        if(df.equals(inputStreamFlavor)) {
            try {
                // Each request opens a new stream; the caller must close it.
                return new FileInputStream(file);
            }
            catch(IOException e) {
                throw (new RuntimeException("The file \"" + file.getAbsolutePath() + "\" could not be read."));
            }
        }
        else if(df.equals(listFlavor)) {
            //return a list
            Vector v = new Vector();
            // The list holds just this one file, matching javaFileListFlavor's List
            // representation.
            v.add(file);
            return v;
        }
        //if we're still here, throw an exception.
        throw(new UnsupportedFlavorException(df));
    }
    
    /**
    * Returns the array of supported flavors.
    */
    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[])set.toArray(new DataFlavor[set.size()]);
    }
    
    /**
    * Is the given flavor supported.
    */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return set.contains(flavor);
    }
}
