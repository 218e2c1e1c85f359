package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 *  Encapsulates a RandomAccessFile in an InputStream.
 */
public class RandomAccessFileInputStream extends InputStream
{
	byte[] b = new byte[4096];
	long size;
	RandomAccessFile r;
	/**
	 * Logical position. The file pointer is moved to it just before each read, so skip, mark and
	 * reset change only this value.
	 */
	private long pos = 0;
	public RandomAccessFileInputStream(final File file) throws IOException {
		r = new RandomAccessFile(file, "r");
		// Size is read once at open, so available() does not see later growth of the file.
		size = file.length();
	}

	/**
	 *  Constructs the RandomAccessFileInputStream.
	 *
	 *@param  file           File to open and get the raw data from.
	 *@param  position       position to open from, where 0 is the first character.
	 */
	public RandomAccessFileInputStream(final File file, final long position)
		throws IOException {
		this(file);
		// The position must lie in [0, length), so no position is accepted for an empty file.
		if (position >= file.length() || position < 0)
			throw new IllegalArgumentException("Requested position: " + position + " file length: " + file.length());
		this.pos = position;
	}


	/**
	 *  Gets the number of bytes left in the file, but at most 1024.
	 *
	 *@return                  The number of bytes which can be read.
	 *@exception  IOException  if an I/O error occurs.
	 */
	public int available() throws IOException {
		// For example, size 5000 at pos 1000 leaves 4000, which is capped to 1024.
		long i = (size - pos);
		if (i > 1024L) i = 1024L;
		return (int) i;
	}


	/**
	 *  Closes this input stream and releases any system resources associated
	 *  with the stream.
	 *
	 *@exception  IOException  if an I/O error occurs.
	 */
	public void close() throws IOException {
		r.close();
	}

	long lastMarked = 0;

	/**
	 *  Marks the current position in this input stream.
	 *
	 *@param  readlimit  ignored; the mark never becomes invalid.
	 */
	public synchronized void mark(int readlimit) {
		// readlimit is ignored; the mark stays valid for any number of bytes read.
		lastMarked = pos;
	}


	/**
	 *  Tests if this input stream supports marks.
	 *
	 *@return   always <code>true</code>.
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 *  Reads the next byte of data from the input stream.
	 *
	 *@return                The next byte of data, or <code>-1</code> if the end of the
	 *      stream is reached.
	 *@exception  IOException  if an I/O error occurs.
	 */
	public int read() throws IOException {
		// Seeks only when the pointer has drifted, so back-to-back reads avoid a seek.
		if (r.getFilePointer() != pos) r.seek(pos);
		int i = r.read();
		// pos advances even when read returns -1 at end of file.
		pos++;
		return i;
	}


	/**
	 *  Reads up to <code>len</code> bytes of data from the input stream into an
	 *  array of bytes. An attempt is made to read as many as <code>len</code>
	 *  bytes, but a smaller number may be read. The number of bytes actually
	 *  read is returned as an integer. <br>
	 *  <p>
	 *  If <code>len</code> is <code>0</code>, then no bytes are read and <code>0</code>
	 *  is returned; otherwise, there is an attempt to read at least one byte.
	 *  If no byte is available because the stream is at the end of the file,
	 *  the value <code>-1</code> is returned; otherwise, at least one byte is
	 *  read and stored into <code>b</code>.<br>
	 *  <p>
	 *  The first byte read is stored into element <code>b[off]</code>, the
	 *  next one into <code>b[off+1]</code>, and so on.
	 *
	 *@param  b                An array to read into.
	 *@param  off              offset in the array to start storing at.
	 *@param  len              maximum number of bytes to read.
	 *@return                  the total number of bytes read into the buffer, or <code>-1</code>
	 *      if there is no more data because the end of the stream has been
	 *      reached.
	 *@exception  IOException  if an I/O error occurs.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (r.getFilePointer() != pos) r.seek(pos);
		int i = r.read(b, off, len);
		// Only a positive count advances pos; -1 at end and 0 for len 0 leave it unchanged.
		if (i > 0) pos += i;
		return i;
	}


	/**
	 *  Reads some number of bytes from the input stream and stores them into
	 *  the buffer array <code>b</code>. This has the same effect as
	 *  <code>read(b, 0, b.length)</code>.
	 *
	 *@param  b                the buffer into which the data is read.
	 *@return                  the total number of bytes read into the buffer, or <code>-1</code>
	 *      if there is no more data because the end of the stream has been
	 *      reached.
	 *@exception  IOException  if an I/O error occurs.
	 */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}


	/**
	 *  Repositions this stream to the position at the time the <code>mark</code>
	 *  method was last called on this input stream.
	 *
	 *@exception  IOException  if an I/O error occurs.
	 */
	public synchronized void reset() throws IOException {
		pos = lastMarked;
	}


	/**
	 *  Skips over <code>n</code> bytes of data from this input stream.
	 *  <p>
	 *  This method may skip more bytes than are remaining in the backing
	 *  file. This produces no exception and the number of bytes skipped is
	 *  included in the result.
	 *
	 *@param  n                the number of bytes to be skipped.
	 *@return                  <code>n</code>.
	 *@exception  IOException  if an I/O error occurs.
	 */
	public long skip(long n) throws IOException {
		// There is no bounds check. Skipping past the end is allowed, and later reads seek there
		// and find end of file.
		pos += n;
		return n;
	}
}
