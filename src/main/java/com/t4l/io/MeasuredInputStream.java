/*
 * Passes bytes through from the wrapped stream while counting those returned by reads and skips,
 * and separately counting those skipped. mark and reset save and restore the read count.
 */
package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MeasuredInputStream extends FilterInputStream {

    InputStream in;

    public MeasuredInputStream(InputStream in) {
        super(in);
        this.in = in;
    }
    long markedRead;
    long read = 0;
    long skipped = 0;

    public long getBytesRead() {
        return read;
    }
    
    public long getBytesSkipped() {
        return skipped;
    }
    
    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public synchronized void mark(int readLimit) {
        markedRead = read;
        in.mark(readLimit);
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int k = in.read(b, off, len);
        // Only positive results are counted, so end of stream (-1) and zero-length reads leave the
        // count unchanged.
        if (k > 0) read += k;
        return k;
    }
    public int read(byte[] b) throws IOException {
        int k = in.read(b);
        if (k > 0) read += k;
        return k;
    }

    public synchronized void reset() throws IOException {
        // The count is restored only after the wrapped reset succeeds; if that reset throws, the
        // count keeps its current value.
        in.reset();
        if (markSupported()) read = markedRead;
    }

    public long skip(long n)
        throws IOException {
        System.out.println(n);
        long k = in.skip(n);
        // Skipped bytes count toward both totals, so getBytesRead includes getBytesSkipped.
        if (k > 0) read += k;
        if (k > 0) skipped += k;
        return k;
    }

    public int read() throws IOException {
        int k = in.read();
        if (k != -1) {
            read ++;
        }
        return k;
    }

}
