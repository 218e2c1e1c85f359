package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects named resource writers, gives each a unique entry name, can reuse an earlier identical
 * resource, and writes them all to a zip on flush.
 */
class ZipResourceManager implements ResourceManager {
    FeedbackMonitor feedbackMonitor;

    boolean compareResources = true;

    int resourceCount = 0;

    ZipResourceManager() {}

    ZipResourceManager(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
    }

    ZipResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
        this.feedbackMonitor = feedbackMonitor;
        this.compareResources = compareResources;
    }

    private static Object placeHolder = new Object();

    Vector entryNames = new Vector();

    Hashtable writerTable = new Hashtable();

    Hashtable priorityTable = new Hashtable();

    private static long idCtr = 0L;

    /**
     * The id comes from a static counter, so each instance created gets the next number.
     */
    public final long id = idCtr++;

    public long getID() {
        return id;
    }

    /**
     * Write all remaining resources to the output stream, highest priority first.
     */
    public void flush(ZipOutputStream out) throws IOException {
        if (feedbackMonitor != null) {
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setMaximum(resourceCount);
            feedbackMonitor.setIndeterminate(false);
        }

        int ctr = 0;
        // Writing one resource can add further resources to this manager, so passes repeat until
        // no writers remain.
        while (writerTable.size() != 0) {
            // Each pass goes from priority 4 down to 0, so higher priorities are written first
            // within that pass.
            for (int priority = 4; priority >= 0; priority--) {
                Integer priorityValue = new Integer(priority);
                for (Enumeration e = writerTable.keys(); e.hasMoreElements();) {
                    Object k = e.nextElement();
                    if (priorityTable.get(k).equals(priorityValue)) {
                        String name = (String)k;
                        Object value = writerTable.get(k);
                        // Placeholders reserve a name without producing a zip entry, and they are
                        // not counted in progress.
                        if (value != placeHolder) {
                            ctr++;

                            ResourceWriter writer = (ResourceWriter)value;
                            out.putNextEntry(new ZipEntry(name));

                            if (feedbackMonitor != null) {
                                if (feedbackMonitor.isCancelled()) throw new UserCancelledException();
                                feedbackMonitor.setProgress(ctr);
                                feedbackMonitor.setMaximum(resourceCount);
                                feedbackMonitor.setNote(XMLZipWriter.strings.get("XMLZipWriter.SaveProgressWritingNote") + " " + name);
                            }

                            writer.outputResource(out);

                            try {
                                out.closeEntry();
                            }
                            catch (IOException ex1) {
                                System.err.println("Error occurred while trying to close zip entry \"" + name + "\" with a " + writer.getClass().getName());
                                throw ex1;
                            }
                        }

                        //Remove the entry name
                        writerTable.remove(name);
                        priorityTable.remove(name);
                    }
                }
            }
        }
        // Size and checksum history is cleared so later comparisons start empty.
        sizeTable.clear();
    }

    /**
     * Returns a unique resource name by appending space numbers to the name given.
     */
    public String getUniqueResourceName(String name) {
        // Names are stored in uppercase, so "Image.png" and "IMAGE.PNG" count as the same name.
        if (entryNames.contains(name.toUpperCase())) { //Names are compared in uppercase
            //Compute the new name and append it to the vector
            int i = name.lastIndexOf(".");
            String root, suffix; //The root name without the extension
            // Only an extension of up to three characters after the dot is kept as a suffix. For
            // example, "a.png" becomes "a 2.png", but "data.json" becomes "data.json 2".
            if (i == -1 || i <= name.length() - 5) {
                root = name;
                suffix = "";
            }
            else {
                root = name.substring(0, i);
                suffix = name.substring(i);
            }
            root += " ";

            // Numbering starts at 2 and counts up until a free name is found, for example "a
            // 2.png", then "a 3.png".
            int ctr = 2;
            String newName = root + Integer.toString(ctr) + suffix;
            while (entryNames.contains(newName.toUpperCase())) {
                ctr++;
                newName = root + Integer.toString(ctr) + suffix;
            }
            name = newName;
        }
        entryNames.add(name.toUpperCase());
        return name;
    }

    /**
     * Assigns a unique resource name to the resource writer and schedules it to be written to the stream.
     * The unique resource name is returned.
     */
    public String addUniqueResource(String name, ResourceWriter writer) {
        return addUniqueResource(name, writer, 2);
    }

    private String strip(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int x = (int)c;
            // Characters with a code of 256 or above are dropped, and a result shorter than 3
            // characters is prefixed, so "ab" becomes "rsrcab".
            if (x < 256) sb.append(c);
        }
        s = sb.toString();
        if (s.length() < 3) s = "rsrc" + s;
        return s;
    }

    /**
     * Assigns a unique resource name to the resource writer and schedules it to be written to the stream.
     * The unique resource name is returned.
     */
    public String addUniqueResource(String name, ResourceWriter writer, int priority) {
        // The name is reserved before the comparison, so the unique name stays taken even when an
        // earlier identical resource is returned instead.
        name = strip(name);

        String key = getUniqueResourceName(name);

        String resourcename = resourceCompare(key, writer);
        if (resourcename != null) return resourcename;

        // A null writer only reserves the name, and it is not added to resourceCount.
        if (writer == null) writerTable.put(key, placeHolder);
        else {
            resourceCount++;
            writerTable.put(key, writer);
        }
        priorityTable.put(key, new Integer(priority));
        return key;
    }

    /**
     * Adds a resource for potential output to the stream if it is not already.
     * The resource name is returned.
     */
    public String addResource(String name, ResourceWriter writer) {
        name = strip(name);
        // Unlike addUniqueResource, this does not record the name in entryNames, and an existing
        // name keeps its first writer and priority.
        if (!writerTable.containsKey(name)) {
            if (writer == null) writerTable.put(name, placeHolder);
            else {
                resourceCount++;
                writerTable.put(name, writer);
            }
            priorityTable.put(name, new Integer(2));

        }
        return name;
    }

    Hashtable sizeTable = new Hashtable();

    /**
     * Compares a resource to the resources added before
     * @param name the name of the resource
     * @param writer the resource writer to be compared
     * @return The resource name of an identical resource if found, else null
     */
    public String resourceCompare(String name, ResourceWriter writer) {
        // Resources are matched only when their output size and checksum both equal those of an
        // earlier resource, and the first name stored for that pair is returned.
        if (!compareResources) return null;

        //Compute the checksum for the input stream
        if (writer == null || !writer.isComparable()) return null;

        // Caching is switched on so the encoded output produced here for the checksum can be
        // reused when the real entry is written.
        if (writer instanceof EncodedResourceWriter) {
            ((EncodedResourceWriter)writer).setCachingActive(true);
        }
        try {
            if (feedbackMonitor != null) feedbackMonitor.setNote(XMLZipWriter.strings.get("XMLZipWriter.SaveProgressComparingNote") + " " + name);
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource(out);
            out.close();

            int size = out.size();
            Object key = new Integer(size);
            Hashtable innerTable = (Hashtable)sizeTable.get(key);
            // The first resource of a given size has nothing to match, so it is only recorded.
            if (innerTable == null) {
                innerTable = new Hashtable();

                //Add the output to the hashtable
                innerTable.put(new Long(out.getChecksum()), name);
                sizeTable.put(key, innerTable);

                return null;
            }

            //Check to see if a matching value is available
            key = new Long(out.getChecksum());
            String v;
            if ((v = (String)innerTable.get(key)) != null) {
                return v;
            }
            innerTable.put(key, name);
            return null;
        }
        catch (Exception ex) {
            // Any failure while generating output for comparison is treated as "no match", so the
            // resource is then written on its own.
            return null;
        }
    }
}
