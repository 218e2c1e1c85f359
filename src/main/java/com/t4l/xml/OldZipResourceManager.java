/*
 * Collects resources for a zip, each a ResourceWriter stored under an entry name with a priority,
 * and writes them in flush. addUniqueResource keeps names unique ignoring case. When comparison is
 * on and an already registered resource has identical bytes, it returns that resource's name
 * instead of adding a copy. flush writes entries from priority 4 down, repeating until none are
 * left, then clears the comparison tables while the reserved names stay.
 */
package com.t4l.xml;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class OldZipResourceManager implements ResourceManager {
    FeedbackMonitor feedbackMonitor;

    OldZipResourceManager() { }

    OldZipResourceManager(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
    }

    OldZipResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
        this.feedbackMonitor = feedbackMonitor;
        this.compareResources = compareResources;
    }

    /**
     * Stands in for a null writer, because Hashtable rejects null values; the name is reserved,
     * but flush writes no zip entry for it.
     */
    private static Object placeHolder = new Object();

    Hashtable writerTable = new Hashtable();
    Hashtable priorityTable = new Hashtable();

    private static long idCtr = 0;
    /**
     * Each instance takes the next value of a shared static counter, so ids follow creation order.
     */
    public final long id = idCtr++;
    public long getID() {
        return id;
    }

    /** Writes the pending resources, highest priority first. **/
    public void flush(ZipOutputStream out) throws IOException {
        // The outer loop repeats the priority sweep until the table is empty, so resources a
        // writer registers while it is being written are handled by a later sweep.
        while (writerTable.size() != 0) {
            for (int a=4; a>=0; a--) {
                Integer p = new Integer(a);
                    Enumeration e = writerTable.keys();
                    while (e.hasMoreElements()) {
                        Object k;
                        String name;
                        {
                            k = e.nextElement();
                            if (priorityTable.get(k).equals(p)) {
                                name = (String)k;
                                Object value = writerTable.get(k);
                                if (value!=placeHolder) {
                                    ResourceWriter writer = (ResourceWriter)value;
                                    out.putNextEntry(new ZipEntry(name));
                                    if (feedbackMonitor!=null)
                                        feedbackMonitor.setNote("Writing resource: "+name);
                                    writer.outputResource(out);
                                    try {
                                        out.closeEntry();
                                    }
                                    catch (IOException ex) {
                                        System.err.println("Error occurred while trying to close zip entry \""+name+"\" with a "+writer.getClass().getName());
                                        throw ex;
                                    }
                                }
                                // Each handled entry is removed, placeholders included, and that
                                // is what lets the outer loop end.
                                writerTable.remove(name);
                                priorityTable.remove(name);
                            }
                        }
                    }
            }
        }
        // Only comparison data is dropped; entryNames keeps its names, so a later resource still
        // cannot take a name already written.
        sizeTable.clear();
        bytesTable.clear();
        byteDumpTable.clear();
    }

    Vector entryNames = new Vector();

    /**
     * Reserves a name that differs, ignoring case, from every name reserved so far, and returns
     * it. For example, if "IMAGE.PNG" is taken, "Image.png" becomes "Image 2.png", and another
     * clash gives "Image 3.png".
     */
    public String addUniqueResource(String name) {
        if (entryNames.contains(name.toUpperCase())) {
            int i = name.lastIndexOf(".");
            String root;
            String suffix;
            // With no dot in the final four characters there is no suffix, so a clash on
            // "photo.jpeg" gives "photo.jpeg 2".
            if (i!=-1 && i>name.length()-5) {
                root=name.substring(0,i);
                suffix=name.substring(i);
            }
            else {
                root = name;
                suffix = "";
            }

            root+=" ";
            int ctr=2;
            String newName = root+Integer.toString(ctr)+suffix;
            while (entryNames.contains(newName.toUpperCase())) {
                ctr++;
                newName = root+Integer.toString(ctr)+suffix;
            }
            name = newName;
        }
        entryNames.add(name.toUpperCase());
        return name;
    }

    public String addUniqueResource(String name, ResourceWriter writer) {
        return addUniqueResource(name, writer, 2);
    }

    public String addUniqueResource(String name, ResourceWriter writer, int priority) {
        // When comparison finds identical bytes under an earlier name, that name is returned and
        // nothing new is registered or written.
        String resourcename = resourceCompare(name, writer);
        if (resourcename != null) {
            return resourcename;
        }
        String key = addUniqueResource(name);
		if (writer==null)
			writerTable.put(key, placeHolder);
        else
			writerTable.put(key, writer);
        priorityTable.put(key, new Integer(priority));
        // resourceCompare filed the size and head under the requested name. They move to the key
        // actually used, so a later full comparison fetches this resource's writer from
        // writerTable under the same key.
        updateResourceCompareTables(name,key);

        return key;
    }

    /**
     * Registers under the exact name with priority 2, with no renaming or comparison; if the name
     * is already present, the first writer is kept.
     */
    public String addResource(String name, ResourceWriter writer) {
        if (!writerTable.containsKey(name)) {
			if (writer==null)
				writerTable.put(name, placeHolder);
            else
				writerTable.put(name, writer);
            priorityTable.put(name, new Integer(2));
        }
        return name;
    }

    //The following methods keep track of resources that are duplicates of
    //other resources, and return the name of the real resource if it
    //exists.  If it does not exist, the methods return null.

    Hashtable sizeTable = new Hashtable();
    Hashtable bytesTable = new Hashtable();
    Hashtable byteDumpTable = new Hashtable();
    boolean compareResources = true;

    /**
     * A candidate matches on total length, then on its first 100 bytes, and then on the full
     * bytes, whether or not the names match. Any error just counts as no match.
     */
    public String resourceCompare(String name, ResourceWriter writer) {
        if (!compareResources)
            return null;
        if (writer==null || !writer.isComparable())
            return null;
        try {
            if (feedbackMonitor!=null)
                feedbackMonitor.setNote("Comparing resource: "+name);
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            writer.outputResource(out);
            out.close();
            byte[] big = out.toByteArray();
            // The head is the first 100 bytes, or the whole resource when it is shorter; for
            // example, a 40-byte resource uses all 40 bytes as its head.
            int bsize = 100;
            if (big.length < bsize) {
                bsize = big.length;
            }
            byte[] head = new byte[bsize];
            System.arraycopy(big, 0, head, 0, bsize);
            Integer bigI = new Integer(big.length);
            // Only earlier resources of exactly the same length are examined, and only those whose
            // stored head matches go on to the full comparison.
            if (sizeTable.containsValue(bigI)) {
                Enumeration e = sizeTable.keys();
                Properties p = new Properties();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Integer value = (Integer) sizeTable.get(key);
                    if (value.intValue() == big.length) {
                        if (compareBytes((byte[]) bytesTable.get(key), head)) {
                            // A same-named resource with matching size and head is reused only
                            // after a full comparison.
                            if (key.equalsIgnoreCase(name) && compareFullByteArray(key, big)) {
                                return key;
                            }
                            else if (compareFullByteArray(key, big)) {
                                return key;
                            }
                        }

                    }
                }
            }
            // With no match, the length and head are recorded under the requested name, and null
            // tells the caller to register the resource.
            sizeTable.put(name, bigI);
            bytesTable.put(name, head);
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }
    private boolean compareFullByteArray(String key, byte[] bytes) {
        try {
            File cachedByteFile = null;
            // The earlier resource is rendered once and its bytes kept in a file through
            // MiscIO.dumpBytes; later comparisons against the same key reuse that file instead of
            // rendering again.
            if (byteDumpTable.get(key) == null) {
                ResourceWriter writer = (ResourceWriter) writerTable.get(key);
                ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                writer.outputResource(out);
                out.close();
                cachedByteFile = MiscIO.dumpBytes(out.toByteArray());
                byteDumpTable.put(key, cachedByteFile);
            }
            else {
                cachedByteFile = ((File) byteDumpTable.get(key));
            }
            return MiscIO.areStreamsEqual(new FileInputStream(cachedByteFile),
                    new ByteArrayInputStream(bytes));
        }
        catch (Exception e) {
            // Any failure while rendering or reading counts as a mismatch, so the new resource is
            // stored separately.
            return false;
        }
    }
    /**
     * A missing head on either side counts as different.
     */
    private boolean compareBytes(byte[] first, byte[] second) {
        if (first == null || second == null) {
            return false;
        }
        return Arrays.equals(first, second);
    }

    private void updateResourceCompareTables(String oldkey, String newkey) {
        // When the requested name was free and used as is, there is nothing to move.
        if (oldkey.equals(newkey)) {
            return;
        }
        if (sizeTable.get(oldkey) != null) {
            sizeTable.put(newkey, sizeTable.get(oldkey));
            sizeTable.remove(oldkey);
        }
        if (bytesTable.get(oldkey) != null) {
            bytesTable.put(newkey, bytesTable.get(oldkey));
            bytesTable.remove(oldkey);
        }
    }
}
