/*
 * Pairs a file with a long date value.
 */
package com.t4l.doc;

import java.io.File;

class FileEntry {
  File file;
  long date;

  public FileEntry(File file, long date) {
    this.file = file;
    this.date = date;
  }
}
