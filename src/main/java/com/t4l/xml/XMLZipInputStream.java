/*
 * Wraps another stream and counts the bytes passed through, so that a leading 'O' byte is handed
 * back as 'P' and ZipInputStream can read data whose first byte was swapped on writing. mark and
 * reset save and restore that count, so rewinding to the start rewrites the first byte again.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;

public class XMLZipInputStream extends InputStream{
	/**
	 * Bytes delivered or skipped so far; zero means the next byte is the stream's first.
	 */
	int read = 0;
	int lastMarkedRead = 0;
	InputStream in;
	public XMLZipInputStream(InputStream in){
		this.in = in;
	}//constructor
	
	public int available() throws IOException{
		return in.available();
	}//available
	
	public void close() throws IOException{
		in.close();
	}//close
	
	public synchronized void mark(int readLimit){
		in.mark(readLimit);
		lastMarkedRead = read;
	}
	
	public boolean markSupported(){
		return in.markSupported();
	}//markSupported
	
	public int read()throws IOException{
		if(read == 0){
			int value = in.read();
			if(value != -1)read++;
			if(value == (int)'O')
				return (int)'P';
			return value;
		}//if
		int value = in.read();
		if(value != -1)read++;
		return value;
	}//read
	
	public int read(byte[] buffer, int offset, int length)
		throws IOException{
		int oldRead = read;
		int count = in.read(buffer,offset,length);
		if(count != -1)read += count;
		if(oldRead == 0 && count >= 1){
			// Adding one to 'O' gives 'P', the next character.
			if((char)buffer[offset] == 'O')
				buffer[offset]++;
		}
		return count;
	}//read
	
	public int read(byte[] buffer) throws IOException{
		int oldRead = read;
		int count = in.read(buffer);
		if(count != -1)read += count;
		if(oldRead == 0 && count >= 1){
			if((char)buffer[0] == 'O')
				buffer[0]++;
		}//if
		return count;
	}//read
	
	public synchronized void reset() throws IOException{
		if(markSupported())
			read = lastMarkedRead;
		in.reset();
	}//reset
	
	public long skip(long n) throws IOException{
		long skipped = in.skip(n);
		// Skipped bytes count too, so skipping the first byte means it is never rewritten.
		read += skipped;
		return skipped;
	}
}//XMLZipInputStream
