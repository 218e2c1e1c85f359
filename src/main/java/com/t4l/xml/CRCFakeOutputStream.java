/*
 * Counts the bytes written and keeps a CRC-32 of them without storing any data, so a caller can
 * learn a resource's size and checksum by writing it here. After close, every write is ignored,
 * and reset clears the count and checksum but leaves the stream closed.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

class CRCFakeOutputStream extends OutputStream {
    CRC32 checksum;
    boolean closed = false;
    int size = 0;
    public CRCFakeOutputStream() {
        checksum = new CRC32();
    }
    public synchronized void reset() {
        checksum.reset();
        size=0;
    }
    public int size() {
        return size;
    }
    public String toString() {
        return "CRCFakeOutputStream[size="+size+" crc="+checksum+"]";
    }
    public long getChecksum() {
        return checksum.getValue();
    }
    public void close() throws IOException {
        closed = true;
    }
    public void write(byte[] data, int offset, int length) {
        if (!closed) {
            checksum.update(data,offset,length);
            size+=length;
        }
    }
    public synchronized void write(byte[] data) throws IOException {
        if (!closed) {
            checksum.update(data);
            size+=data.length;
        }
    }
    public synchronized void write(int value) {
        if (!closed) {
            // Only the low eight bits of value go into the checksum, which matches the one-byte
            // increase in size below.
            checksum.update(value);
            size++;
        }
    }
}
