package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.resources.Messages;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileSaveable;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Properties;

/**
 * Superclass to all <code>DocumentEditor</code>s that are tied to files.
 */
public abstract class FileDocumentEditor extends SimpleDocumentEditor
   implements FileSaveable, VisualDocumentEditor {

   /**
    * Default implementation that returns the default filename saving
    * preferences
    */
   public static PreferenceManager makeEmptyPreferences() {
      // Settings that are not in the empty property set fall back to the roaming preferences.
      PreferenceManager filePrefs =
         new PreferenceManager("File Preferences", new Properties());
      filePrefs.addBackup(PreferenceManager.roaming);
      return filePrefs;
   }

   /** The file.  If the file is null, then this document hasn't been saved yet. */
   private File file;
   /** VisualCanvasPanel */
   VisualCanvasPanel vcp;

   /**
    * Holds the lock on the saved file; it is null if the file is unlocked or locking failed.
    */
   FileLock fileLock;

   /**
    * Create a new document.
    */
   public FileDocumentEditor(DocumentManager manager, SelectionModel sm,
      ActionManager rm, Repaintable repaintable, File savedFile,
      VisualCanvasPanel vcp) {
      this(manager, sm, rm, makeEmptyPreferences(), repaintable,
         savedFile, vcp);

   }

   /**
    * Create a new document.
    */
   public FileDocumentEditor(DocumentManager manager, SelectionModel sm,
      ActionManager rm, PreferenceManager preferences,
      Repaintable repaintable, File savedFile, VisualCanvasPanel vcp) {

      super(manager, sm, rm, preferences, repaintable);
      this.file = savedFile;
      setVisualCanvasPanel(vcp);
   }

   public VisualCanvasPanel getVisualCanvasPanel() {
      return vcp;
   }

   public void setVisualCanvasPanel(VisualCanvasPanel vcp) {
      this.vcp = vcp;
   }

   /**
    * Returns true if the document is dirty; i.e., needs to be saved.
    */
   public boolean isDirty() {
      return actionManager.isDirty();
   }

   public boolean save() {
      try {
         if (!saveFile())
            return false;
      } catch (IOException IoEx) {
         //TODO: What should happen here?
         return false;
      }
      // Only runs after saveFile has returned true; a false result or an IOException leaves the
      // dirty state unchanged.
      actionManager.savePerformed();
      ActionManager.cleanMemory();
      Frame frame = getRootFrame();
      if (frame instanceof ApplicationFrame)
         ((ApplicationFrame) frame).updateMenus();
      return true;
   }

   /**
    * Save the document.  This assumes that the document is a file document.
    *
    * @return	<code>true</code> if the save succeeded
    */
   public abstract boolean saveFile() throws IOException;

   /**
    * Get the current file for this DocumentEditor.  A DocumentEditor is
    * not required to use a File for persistent storage, but if the users
    * asks to Save or SaveAs, then the File returned by this method
    * contains the data for this document.
    *
    * @return	the File object containing the current storage information
    */
   public File getSavedFile() {
      return file;
   }

   /**
    * Set the current file for this DocumentEditor.  This method changes
    * the persistent File for this DocumentEditor.  Changes via SaveAs
    * and Save as then go to the File object specified.
    *
    * @param saved  the File object containing the new storage information
    */
   public void setSavedFile(File saved) {
      // When the same path is set again, the old lock is released first so it can be taken again.
      if (file != null && saved != null && file.getAbsolutePath().equals(saved.getAbsolutePath())) {
         setFileLocking(saved, false);
      }
      file = saved;
      // Runs on every call; a null file or one that cannot be written is simply not locked.
      setFileLocking(file, true);
   }

   public void setFileLocking(File file, boolean lock) {
      if (file == null)
         return;
      if (!file.canWrite())
         return;
      if (lock) {
         System.out.println("Locking File: " + file);
         try {
            if (fileLock != null) {
               // Releasing the previous lock does not close its channel.
               if (fileLock.isValid())
                  fileLock.release();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Tries for an exclusive lock on the whole file without waiting; the lock keeps the
            // channel open.
            try {
               fileLock = raf.getChannel().tryLock();
            } catch (OverlappingFileLockException ex) {
               fileLock = null;
            }
            if (fileLock == null)
               raf.close();
         } catch (IOException ex) {
            ErrorManager.println(ex);
            // A failed lock attempt leaves the document unlocked, not stuck with a stale lock.
            fileLock = null;
         }
      }
      else {
         System.out.println("Unlocking File: " + file);
         if (fileLock != null) {
            try {
               fileLock.release();
               fileLock.channel().close();
            } catch (IOException ex) {
               ErrorManager.println(ex);
            } finally {
               // Cleared even if releasing fails, so a later lock attempt starts over.
               fileLock = null;
            }
         }
      }
   }

   protected FileLock getFileLock() {
      return fileLock;
   }

   public abstract void revertFile() throws IOException;

   private String theName;

   public boolean setName(String s) {
      // Returns false only when both the old and the new name are null.
      if (s == null && theName == null)
         return false;
      String oldName = theName;
      theName = s;
      // If are setting the name to a non-null value and our oldname
      // is not null, then our return status is the string comparison
      // of our old name with the new name.
      if (s != null && oldName != null)
         return oldName.equals(s);
      return true;
   }

   /**
    * Shared by all editors, so each unsaved document gets a new number: "Untitled", then "Untitled
    * 2", and so on.
    */
   static int untitledCtr = 1;

   public String getName() {
      if (file == null) {
         // The untitled name is chosen once; later calls return the same name and do not increase
         // the counter.
         if (theName == null) {
            if (untitledCtr == 1)
               setName(Messages.getString("FileDocumentEditor.UntitledDocument"));
            else
               setName(Messages.getString("FileDocumentEditor.UntitledDocument") + " "
                  + untitledCtr);
            untitledCtr++;
         }
         return theName;
      }
      else {
         // A saved document is always named after its file without the suffix, which overrides
         // setName.
         return MiscIO.getFileNameWithoutSuffix(file.getName());
      }
   }

   boolean template = false;

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean set) {
      this.template = set;
   }

   public void release() {
      super.release();
      setFileLocking(file, false);
   }
}
