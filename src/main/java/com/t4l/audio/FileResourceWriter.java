/*
 * Implements ResourceWriter for a single file: it reports itself comparable and writes the file's
 * bytes to the given stream through MiscIO.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

class FileResourceWriter implements ResourceWriter
{
    File file;

    public FileResourceWriter(File file)
    {
        this.file = file;
    }

    public boolean isComparable()
    {
        return true;
    }

    public void outputResource(OutputStream output) throws IOException
    {
        MiscIO.writeFileToOutputStream(file, output);
    }
}
