/*
 * Opens documents by collecting requested files and passing them together to a constructor of the
 * given class that takes a File[]. openDocument queues each file that is not on the ignore list,
 * records the time, and schedules the shared runnable. When the runnable runs, it waits for 300 ms
 * without new requests and for the registrar not to be locked down. Then it builds one instance
 * from the batch.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

class ClassDocumentOpener implements DocumentOpener {
  Class theClass;
  Registrar registrar;
  Constructor fileConstructor;
  Vector pendingFiles = new Vector();
  long lastOpenCalledAt;
  Runnable runnable = new Runnable() {

    public void run() {
      long time = System.currentTimeMillis();
      // Wait until no further files have been requested for a while
      if (time - lastOpenCalledAt < 300) return;
      // A null registrar never blocks opening.
      if (registrar == null || !registrar.isLockedDown()) {
        // Only the snapshot's count of entries is removed from the front. Files queued after
        // toArray stay pending for a later run.
        Object[] items = pendingFiles.toArray();
        File[] files = new File[items.length];
        for (int i = 0; i < items.length; i++) {
          files[i] = (File)items[i];
          pendingFiles.remove(0);
        }
        try {
          // Construction failures are printed and the batch is dropped, because those files have
          // already left the queue.
          fileConstructor.newInstance(new Object[] { files });
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        } catch (InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
        // The runnable is stopped only when nothing is pending; otherwise it stays scheduled for
        // the remaining files.
        synchronized (pendingFiles) {
          if (pendingFiles.size() == 0)
            ActionManager.stopRunnable(this);
        }
      }
    }
  };

  public ClassDocumentOpener(Registrar registrar, Class theClass) throws NoSuchMethodException {
    this.theClass = theClass;
    this.registrar = registrar;
    File[] files = new File[0];
    // Throws NoSuchMethodException at construction if the class has no public File[] constructor.
    fileConstructor = theClass.getConstructor(files.getClass());
  }

  public void openDocument(File file) {
    String n = file.getName();
    String[] ignore = ignorableNames;
    for (int i = 0; i < ignore.length; i++) {
      // Names in the ignore list are matched case-insensitively and never queued.
      if (ignore[i].equalsIgnoreCase(n)) return;
    }
    synchronized (pendingFiles) {
      pendingFiles.add(file);
      lastOpenCalledAt = System.currentTimeMillis();
    }
    ActionManager.scheduleTimedRunnable(runnable, 100L);
  }
}
