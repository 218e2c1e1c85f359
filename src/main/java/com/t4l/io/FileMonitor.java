/*
 * Tracks a set of files on disk and tells registered FileListener objects which ones were added,
 * removed or modified. Callers put roots in sourceFiles, and updateFiles expands them into files:
 * each root plus the direct children of any root that is a directory. It then compares each
 * entry's last-modified time with the one stored in table. Changes to sourceFiles rerun
 * updateFiles, as does a change to files that leaves an entry without a stored time, and a window
 * adapter can run it on each window activation. Each check sends added, then removed, then
 * modified files to every listener.
 */
package com.t4l.io;

import com.t4l.util.WatchableVector;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public abstract class FileMonitor {
    /**
     * Event kinds passed to fireListeners to pick which FileListener method is called.
     */
    private static final int ADDED = 1;

    private static final int MODIFIED = 2;

    private static final int REMOVED = 3;

    /**
     * Roots to watch, filled by callers; any change to it reruns updateFiles through the listener
     * added in the constructor.
     */
    public final WatchableVector sourceFiles;

    /**
     * Expanded list kept by updateFiles: every root plus the direct children of root directories;
     * a null root is carried over as a null entry.
     */
    public final WatchableVector files;

    /**
     * Created on the first addFileListener call, so it stays null while nobody has registered.
     */
    private Vector listeners = null;

    /**
     * Maps each File in files to the lastModified value seen at its last check; an entry is
     * dropped when its file leaves files.
     */
    private Hashtable table = new Hashtable();

    private WindowAdapter adapter = null;

    /**
     * Creates the adapter once and returns that same instance afterwards, so adding it to several
     * windows lets any of them trigger a recheck on activation.
     */
    public WindowAdapter getWindowAdapter() {
        if (adapter == null) {
            adapter = new WindowAdapter() {
                public void windowActivated(WindowEvent e) {
                    updateFiles();
                }
            };
        }
        return adapter;
    }

    public void addFileListener(FileListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.add(listener);
    }

    /**
     * Removing before any listener was added is a no-op.
     */
    public void removeFileListener(FileListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public FileMonitor() {
        super();
        sourceFiles = new WatchableVector();
        files = new WatchableVector();
        // Any add, remove or change among the roots triggers a full recheck.
        sourceFiles.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                updateFiles();
            }

            public void intervalAdded(ListDataEvent e) {
                contentsChanged(e);
            }

            public void intervalRemoved(ListDataEvent e) {
                contentsChanged(e);
            }
        });
        // Keeps table in step with files as entries come and go.
        files.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                // Works on a copy of files in which each entry that has a stored time gets nulled,
                // so entries left non-null have no stored time.
                Enumeration keys = table.keys();
                File[] list = (File[]) files.toArray(new File[files.size()]);
                while (keys.hasMoreElements()) {
                    File key = (File) keys.nextElement();
                    boolean foundMatch = false;
                    for (int i = 0; i < list.length; i++) {
                        // Identity is tested first, then equals; nulling the matched slot keeps it
                        // from being counted as unknown below.
                        if (list[i] != null
                                && (list[i] == key || list[i].equals(key))) {
                            list[i] = null;
                            foundMatch = true;
                        }
                    }
                    // No entry in files matches this key any more, so its stored time is dropped.
                    if (!foundMatch) {
                        // The file was removed
                        table.remove(key);
                    }
                }
                // A leftover non-null entry is a file with no stored time, so a recheck records
                // its time and reports it as modified.
                boolean shouldCallUpdate = false;
                for (int i = 0; i < list.length; i++) {
                    if (list[i] != null) {
                        shouldCallUpdate = true;
                    }
                }
                if (shouldCallUpdate) {
                    updateFiles();
                }
            }

            public void intervalAdded(ListDataEvent e) {
                // When this runs for an entry that updateFiles adds, its time is stored at once,
                // so the modified pass finds a matching time unless the file changed in between.
                for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                    File f = (File) files.get(i);
                    if (f != null) {
                        long lastModified = f.lastModified();
                        table.put(f, new Long(lastModified));
                    }
                }
            }

            public void intervalRemoved(ListDataEvent e) {
                // Drops stored times for files no longer in files; equal File objects count as the
                // same entry.
                Enumeration keys = table.keys();
                while (keys.hasMoreElements()) {
                    File f = (File) keys.nextElement();
                    boolean match = false;
                    for (int i = 0; i < files.size(); i++) {
                        File f2 = (File) files.get(i);
                        if (f2.equals(f)) {
                            match = true;
                        }
                    }
                    if (!match) {
                        table.remove(f);
                    }
                }
            }
        });
    }

    /**
     * Brings files up to date with sourceFiles and the disk, then fires events. Example: with
     * sourceFiles [D], where directory D holds a and b, the first run adds D, a and b; if b is
     * deleted later, D.listFiles no longer returns it and pass 2 reports it removed; if a is
     * edited, its new lastModified differs from the stored one and it is reported modified.
     */
    public void updateFiles() {
        // Each list stays null until it gets an entry, and a null list fires nothing.
        Vector addedFiles = null;
        Vector changedFiles = null;
        Vector removedFiles = null;
        int i;
        // Pass 1: add every root, and every direct child of a root directory, that files lacks;
        // deeper levels are not scanned.
        for (i = 0; i < sourceFiles.size(); i++) {
            File f = (File) sourceFiles.get(i);
            if (!files.contains(f)) {
                files.add(f);
                if (addedFiles == null) {
                    addedFiles = new Vector();
                }
                addedFiles.add(f);
            }
            if (f != null) {
                if (f.isDirectory()) {
                    // listFiles returns null when the directory cannot be listed, which the loop
                    // condition treats as no children.
                    File[] children = f.listFiles();
                    for (int j = 0; children != null && j < children.length; j++) {
                        if (!files.contains(children[j])) {
                            files.add(children[j]);
                            if (addedFiles == null) {
                                addedFiles = new Vector();
                            }
                            addedFiles.add(children[j]);
                        }
                    }
                }
            }
        }
        // rechecks every entry from the start of files
        i = 0;
        // Pass 2: keep an entry only if it equals a root or a direct child of a root directory as
        // listed now; i advances only when the entry is kept, because remove shifts the next entry
        // down to index i.
        while (i < files.size()) {
            File f = (File) files.get(i);
            boolean foundMatch = false;
            for (int j = 0; j < sourceFiles.size(); j++) {
                File f2 = (File) sourceFiles.get(j);
                // Identity comparison lets a null entry match a null root.
                if (f2 == f || (f2 != null && f2.equals(f))) {
                    foundMatch = true;
                    // Pushing the loop counters past their ends stops both searches at the first
                    // match.
                    j = sourceFiles.size();
                } else if (f2 != null && f2.isDirectory()) {
                    File[] children = f2.listFiles();
                    for (int k = 0; children != null && k < children.length; k++) {
                        if (children[k].equals(f)) {
                            foundMatch = true;
                            j = sourceFiles.size();
                            k = children.length;
                        }
                    }
                }
            }
            if (!foundMatch) {
                files.remove(i);
                if (removedFiles == null) {
                    removedFiles = new Vector();
                }
                removedFiles.add(f);
            } else {
                i++;
            }
        }
        // Pass 3: a changed lastModified or a missing stored time marks the file as modified; the
        // new time is stored either way, so one change is reported once.
        for (i = 0; i < files.size(); i++) {
            File f = (File) files.get(i);
            if (f != null) {
                long lastModified = f.lastModified();
                if (table.containsKey(f)) {
                    Long l = (Long) table.get(f);
                    if (l.longValue() != lastModified) {
                        // the file has been modified
                        if (changedFiles == null) {
                            changedFiles = new Vector();
                        }
                        changedFiles.add(f);
                    }
                } else {
                    // the f is new
                    if (changedFiles == null) {
                        changedFiles = new Vector();
                    }
                    changedFiles.add(f);
                }
                table.put(f, new Long(lastModified));
            }
        }
        // A file added in this run can also show up in the modified list if no time was stored for
        // it yet.
        fireListeners(addedFiles, ADDED);
        fireListeners(removedFiles, REMOVED);
        fireListeners(changedFiles, MODIFIED);
    }

    /**
     * Calls the method matching type on each listener in the order they were added, building a new
     * array for each call; an unknown type calls nothing.
     */
    protected void fireListeners(Vector files, int type) {
        if (files == null) {
            return;
        }
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            if (type == ADDED) {
                ((FileListener) listeners.get(i)).filesAdded((File[]) files
                        .toArray(new File[files.size()]));
            } else if (type == REMOVED) {
                ((FileListener) listeners.get(i)).filesRemoved((File[]) files
                        .toArray(new File[files.size()]));
            } else if (type == MODIFIED) {
                ((FileListener) listeners.get(i)).filesModified((File[]) files
                        .toArray(new File[files.size()]));
            }
        }
    }
}
