/*
 * Buffers written bytes in memory and, on close, uploads them through FTP as currentFilename in
 * dir, replacing any existing file. Set the filename and directory before closing. An empty buffer
 * uploads nothing.
 */
package com.t4l.io.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FTPOutputStream_ByteArray extends ByteArrayOutputStream
{
  FTP ftp;
  
  String dir;
  String currentFilename;
  
  //===========================
  public FTPOutputStream_ByteArray(FTP ftp)
  {
    super();
    // Without an FTP a new one with no frame and no account settings is created.
    if(ftp == null) this.ftp = new FTP(null);
    else this.ftp = ftp;
  }
  
  //===========================
  public void setFilename(String o)
  {
    currentFilename = o;
  }
  
  //===========================
  public void chdir(String dir)
  {
    this.dir = dir;
  }
  
  //===========================
  public void close() throws IOException
  {
    System.currentTimeMillis();
    byte[] b = toByteArray();

    // A null dir leaves the server directory unchanged.
    ftp.chdir(dir);
    
    if(b.length > 0)
    {
      try
      {
        ftp.put(b, currentFilename, true);
      }
      catch(Exception e)
      {
        System.err.println(e.getLocalizedMessage());
        // Any upload error becomes this generic IOException, and the buffer is not reset, so the
        // bytes remain.
        throw new IOException("An FTP error occured. Please try again.");
      }
    }

    super.close();
    // Empties the buffer so the stream can be filled again for another upload.
    reset();
  }
}
