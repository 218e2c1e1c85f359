/*
 * Receives each command sent, each reply received, and the transfer byte counts, with or without
 * the expected total.
 */
package com.t4l.io.ftp;

public interface FTPListener
{
  public void logCommand(String cmd);
  public void logReply(String reply);
  public void bytesTransferred(long bytesTransferredSoFar);
  public void bytesTransferred(long bytesTransferredSoFar, long totalBytesToTransfer);
}
