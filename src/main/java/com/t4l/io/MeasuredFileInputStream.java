/*
 * A FileInputStream that counts the bytes returned by reads and skips and reports progress to
 * listeners as a fraction of a total size. That total is the file's length unless a positive
 * corrected size is given. Each read or skip that advances the count fires the listeners once.
 */
package com.t4l.io;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Wrapper for FileInputStream that provides access to the number of bytes read,
 * and percent complete
 */

public class MeasuredFileInputStream extends FileInputStream {

    Vector listeners;
    long totalBytes;
    long bytesRead;
    File file;

    
    public MeasuredFileInputStream(File file) throws IOException {
        this(file,0);
    }


    public MeasuredFileInputStream(File file, long correctedFileSize) throws FileNotFoundException {
        super(file);
        // Sizes below 1 fall back to the file length; for example, passing 0 for a 2048-byte file
        // gives a total of 2048.
        if (correctedFileSize < 1) totalBytes = file.length();
        else totalBytes = correctedFileSize;
        bytesRead = 0;
        this.file = file;
    }    
    
    public void addProgressListener(ProgressListener l) {
        if (listeners == null) listeners = new Vector();
        listeners.add(l);
    }

    public void removeProgressListener(ProgressListener l) {
        if (listeners == null) return;
        listeners.remove(l);
    }

    public void close() throws IOException {
        super.close();
    }
    long lastBytesRead = 0;

    protected void fireProgressListeners() {
        if (listeners == null) return;
        // Listeners are notified only when the count has changed since the last notice.
        if (lastBytesRead == bytesRead) return;
        lastBytesRead = bytesRead;
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((ProgressListener) listeners.get(i)).stateChanged(new ProgressEvent(file, getFractionRead()));
            }
            catch (UserCancelledException e) {                
                // Rethrown so that a listener can abort the read in progress; any other listener
                // failure is reported and the remaining listeners still run.
                throw e;
            }
            catch (Throwable t) {
                ErrorManager.println(t);
            }
        }
    }

    public double getFractionRead() {
        // For an empty file the total is 0, so the double division gives NaN.
        return ((double) bytesRead / (double) totalBytes);
    }

    /**
     * Truncates rather than rounds; for example, 1234 of 10000 bytes with one decimal place gives
     * 12.34, then 123.4, cut to 123, then 12.3.
     */
    public float getPercentRead(int decimalPlaces) {
        double d = getFractionRead();
        d *= 100;
        int k;
        for (k = decimalPlaces; k > 0; k--) d *= 10;
        float f = (int) d;
        for (k = decimalPlaces; k > 0; k--) f /= 10;
        return f;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public int read() throws IOException {
        int i = super.read();
        if (i != -1) {
            bytesRead++;
            fireProgressListeners();
        }
        return i;
    }

    public int read(byte[] b) throws IOException {
        int k = super.read(b);
        if (k >= 0) {
            bytesRead += (long) k;
            fireProgressListeners();
        }
        return k;
    }

    public int read(byte[] b, int offset, int length) throws IOException {
        int k = super.read(b, offset, length);
        if (k >= 0) {
            bytesRead += (long) k;
            fireProgressListeners();
        }
        return k;
    }

    public long skip(long k) throws IOException {
        long x = super.skip(k);
        if (x >= 0) {
            bytesRead += x;
            fireProgressListeners();
        }
        return x;
    }
    private long markedPtr = 0;

    public void mark(int readLimit) {
        super.mark(readLimit);
        // Records the byte count at the mark so reset can restore it.
        markedPtr = bytesRead;
    }

    public void reset() {
        if (markSupported()) {
            bytesRead = markedPtr;
        }
    }
}
