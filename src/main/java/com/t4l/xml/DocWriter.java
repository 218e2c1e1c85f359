/*
 * Renders a Swing Document into bytes once, in the constructor, so it can be stored as a resource.
 * It tries styled RTF first, then RTF of an unstyled copy of the text, then the raw text as
 * "text.txt", and finally a fixed error message, logging each failure through ErrorManager before
 * the next attempt. outputResource writes the same stored bytes on every call, which is why the
 * writer reports itself comparable.
 */
package com.t4l.xml;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

class DocWriter implements ResourceWriter {
	byte[] b;
	String name;
	public DocWriter(Document doc) {
		int size = doc.getLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			MiscAWT.getRTFEditorKit().write(out, doc, 0, size);
			out.close();
			b = out.toByteArray();
			name = "text.rtf";
			return;
		}
		catch (Throwable t) {
			ErrorManager.println(t);
			try {
				out.reset();
				// The copy keeps the characters but drops every attribute, so RTF output that
				// failed on the document's styles can still succeed.
				DefaultStyledDocument doc2 = new DefaultStyledDocument();
				doc2.insertString(0,doc.getText(0,size),new SimpleAttributeSet());
				out.reset();
				MiscAWT.getRTFEditorKit().write(out, doc2, 0, size);
				out.close();
				b = out.toByteArray();
				name = "text.rtf";
				return;
			}
			catch (Throwable t2) {
				ErrorManager.println(t2);
				try {
					out.reset();
					String s = doc.getText(0,size);
					// getBytes encodes with the platform default charset.
					out.write(s.getBytes());
					out.close();
					b = out.toByteArray();
					name = "text.txt";
					return;
				}
				catch (Throwable t3) {
					ErrorManager.println(t3);
					try {
						out.reset();
						String s = "An error occurred while saving.";
						out.write(s.getBytes());
						out.close();
						b = out.toByteArray();
						name = "text.txt";
						return;
					}
					catch (Throwable t4) {
						ErrorManager.println(t4);
						throw new RuntimeException("An error occurred while saving text.");
					}
				}
			}
		}
	}
	public void outputResource(OutputStream out) throws IOException {
		out.write(b);
	}
	public String getName() {
		return name;
	}
	public boolean isComparable() {
		return true;
	}
}
