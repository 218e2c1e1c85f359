/*
 * Output stream that keeps no data: every byte written goes into a CRC32 and is counted, so a
 * caller gets the checksum and length of some output without storing it.
 */
package com.t4l.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Dummy output stream to get the checksum only
 * 
 */
class CRCFakeOutputStream extends OutputStream {
    
    CRC32 checksum;

    /**
     * Once close sets this, all writes are ignored; reset does not clear it.
     */
    boolean closed = false;

    int size = 0;

    public CRCFakeOutputStream() {
        checksum = new CRC32();
    }

    /**
     * Clears checksum and count so the stream can measure new data.
     */
    public synchronized void reset() {
        checksum.reset();
        size = 0;
    }

    public int size() {
        return size;
    }

    public String toString() {
        return "CRCFakeOutputStream[size=" + size + " crc=" + checksum + "]";
    }

    public long getChecksum() {
        return checksum.getValue();
    }

    public void close() throws IOException {
        closed = true;
    }

    public void write(byte[] b, int offset, int length) {
        if (!closed) {
            checksum.update(b, offset, length);
            size += length;
        }
    }

    public synchronized void write(byte[] b) throws IOException {
        if (!closed) {
            checksum.update(b);
            size += b.length;
        }
    }

    /**
     * CRC32 uses only the low eight bits of i.
     */
    public synchronized void write(int i) {
        if (!closed) {
            checksum.update(i);
            size += 1;
        }
    }
}
