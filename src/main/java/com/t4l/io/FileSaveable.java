/*
 * Marks a Saveable that can report the File it was saved to.
 */
package com.t4l.io;

import com.t4l.doc.Saveable;

import java.io.File;

public interface FileSaveable extends Saveable {
    public File getSavedFile();
}
