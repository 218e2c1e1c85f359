package com.t4l.io.ftp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Streams what is written to it to a file on an FTP server.  The upload of the file named by
 * <code>setFilename</code> starts with the first write and ends with <code>close()</code>;
 * after that the stream can be used for the next file.
 */
public class FTPOutputStream extends OutputStream
{
  FTP ftp;

  String currentFilename;

  PipedOutputStream pipe;

  Thread uploader;

  Exception failure;

  //===========================
  public FTPOutputStream(FTP ftp)
  {
    super();
    // Without an FTP, a fresh unconfigured client with no frame is created.
    if(ftp == null) this.ftp = new FTP(null);
    else this.ftp = ftp;
  }

  //===========================
  public void setFilename(String o)
  {
    currentFilename = o;
  }

  //===========================
  private void open() throws IOException
  {
    // A non-null pipe means an upload is running; the first write of each file starts it, so
    // close() without writes sends nothing.
    if(pipe != null) return;
    // Once 64 KB are waiting, the writer blocks until the upload thread reads them.
    final PipedInputStream in = new PipedInputStream(64 * 1024);
    pipe = new PipedOutputStream(in);
    failure = null;
    // Copied so a setFilename() during the upload does not rename the file being sent.
    final String name = currentFilename;
    uploader = new Thread("FTPOutputStream: " + name)
    {
      public void run()
      {
        try
        {
          ftp.ftp.put(in, name);
        }
        catch(Exception e)
        {
          failure = e;
        }
        finally
        {
          // With the reading end closed, later writes fail instead of blocking on a full pipe.
          try { in.close(); } catch(IOException e) {}
        }
      }
    };
    uploader.start();
  }

  //===========================
  public void write(int b) throws IOException
  {
    open();
    pipe.write(b);
  }

  //===========================
  public void write(byte[] b, int off, int len) throws IOException
  {
    open();
    pipe.write(b, off, len);
  }

  //===========================
  public void flush() throws IOException
  {
    if(pipe != null) pipe.flush();
  }

  //===========================
  /**
   * Finishes the upload of the current file and waits for the server to confirm it.
   * Closing without writes uploads nothing.
   */
  public void close() throws IOException
  {
    if(pipe == null) return;
    pipe.close();
    // Cleared before the join so the next write starts a new upload even if this one failed.
    pipe = null;
    try
    {
      uploader.join();
    }
    catch(InterruptedException e)
    {
      throw new IOException("The FTP upload was interrupted.");
    }
    if(failure != null)
    {
      System.err.println(failure.getLocalizedMessage());
      throw new IOException("An FTP error occured. Please try again.");
    }
  }
}
