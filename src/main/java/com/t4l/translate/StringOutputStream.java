package com.t4l.translate;

import java.io.OutputStream;

/**
 * An OutputStream that collects what is written to it in a String, one
 * ISO-8859-1 character per byte, after the text it was created with.
 * 
 */
public class StringOutputStream extends OutputStream {
	StringBuffer buffer;
	
	/**
	 * @param s the text the stream starts with (the bytes written are appended to it)
	 */
	public StringOutputStream(String s) {
		buffer = new StringBuffer(s);
	}
	
	public void write(int b) {
		// Only the low eight bits are kept, so each byte is one ISO-8859-1 character, from 0 to
		// 255.
		buffer.append((char)(b & 0xFF));
	}
	
	/**
	 * @return the starting text followed by everything written so far
	 */
	public String toString() {
		return buffer.toString();
	}
}
