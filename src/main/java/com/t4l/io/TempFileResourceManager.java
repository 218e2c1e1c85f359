package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Stores each resource as a temp file, keyed by name in a Hashtable; the table is created lazily,
 * so it is null until the first add or getTable call.
 */
public class TempFileResourceManager implements ResourceManager, Serializable
{

    static long idCtr = 0;
    /**
     * Each instance takes the next value of the shared counter; the increment is not synchronized,
     * so concurrent construction can hand out the same id.
     */
    long id = idCtr++;

    Hashtable table = null;

    public String addUniqueResource(String suggestedName, ResourceWriter myRW)
    {
        if(table == null) table = new Hashtable();
        String actual = suggestedName;
        int ctr = 2;
        // On a name clash the suffix counts up from 2, so "a.png" taken once gives "a.png 2", then
        // "a.png 3".
        while(table.containsKey(actual))
        {
            actual = new StringBuffer(suggestedName).append(" ").append(ctr).toString();
            ctr++;
        }

        // the java.io.File object is what is stored in the table...
        // the ResourceWriter's job is to output the raw contents of the file
        // to the OutputStream passed into ResourceWriter.outputResource()
        File f = null;
        try
        {
            // The suffix comes from the suggested name, not the deduplicated one, so the added "
            // 2" never reaches the file extension.
            String suffix = MiscIO.getSuffix(suggestedName);
            f = FileManager.createTempFile(null, null, suffix, true);
            FileOutputStream fos = new FileOutputStream(f);
            myRW.outputResource(fos);
            fos.close();
        }
        catch(IOException ex)
        {
            // Only the message is kept; the original exception and its stack trace are dropped.
            throw new RuntimeException(ex.getMessage());
        }
        table.put(actual, f);
        return actual;
    }

    public Hashtable getTable()
    {
        if(table==null) table = new Hashtable();
        return table;
    }

    // the priority is ignored
    public String addUniqueResource(String suggestedName, ResourceWriter myRW, int priority) {
        return addUniqueResource(suggestedName, myRW);
    }

    public long getID() {
        return id;
    }

    public String addResource(String suggestedName, ResourceWriter myRW) {
        if(table == null) table = new Hashtable();

        // the java.io.File object is what is stored in the table...
        // the ResourceWriter's job is to output the raw contents of the file
        // to the OutputStream passed into ResourceWriter.outputResource()
        File f = null;
        try
        {
            String suffix = MiscIO.getSuffix(suggestedName);
            f = FileManager.createTempFile(null, null, suffix, true);
            FileOutputStream fos = new FileOutputStream(f);
            myRW.outputResource(fos);
            fos.close();
        }
        catch(IOException ex)
        {
            throw new RuntimeException(ex.getMessage());
        }
        // A name already present keeps its old file; the new temp file is still written but never
        // stored, and the same name is returned either way.
        if(!table.containsKey(suggestedName)) table.put(suggestedName, f);
        return suggestedName;
    }
}
