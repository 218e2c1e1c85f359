/*
 * Decodes Java serialized-object clipboard flavors into the kind of value the caller asks for, and
 * offers Serializable objects for copying. A String holding RTF data becomes a styled Paragraph
 * when styled text is wanted; otherwise it is returned as plain text when plain text is wanted.
 * Images, AttributedStrings and files are returned when their kind is wanted, and anything else
 * only when a plain Java object is wanted.
 */
package com.t4l.datatransfer;

import com.t4l.error.ErrorManager;
import com.t4l.text.Paragraph;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

public class SerializedTransferableToolkit extends AbstractTransferableToolkit {
	public Object decodeTransferable(Transferable t, String[] preference) throws Exception {
		boolean wantsJavaObject = supportsPreferredType(preference, "java object"); //$NON-NLS-1$
		boolean wantsString = supportsPreferredType(preference, "plain text"); //$NON-NLS-1$
		boolean wantsAttrString = supportsPreferredType(preference, "styled text"); //$NON-NLS-1$
		boolean wantsImage = supportsPreferredType(preference, "image"); //$NON-NLS-1$
		boolean wantsFiles = supportsPreferredType(preference, "files"); //$NON-NLS-1$
		DataFlavor[] flavors = t.getTransferDataFlavors();
		Object obj;
		for (int index = 0; index < flavors.length; index++) {
			try {
				// Only serialized-object flavors are read; a flavor that fails is logged at the
				// bottom of the loop and the next one is tried.
				if (flavors[index].getMimeType().startsWith("application/x-java-serialized-object")) //$NON-NLS-1$
				{
					obj = t.getTransferData(flavors[index]);
					if (obj instanceof String) {
						String s = (String) obj;
						// RTF may begin anywhere in the string; everything before the "{\rtf1"
						// marker is dropped before parsing.
						int rtfStart = s.indexOf("{\\rtf1"); //$NON-NLS-1$
						if (rtfStart != -1 && wantsAttrString) {
							DefaultStyledDocument doc = new DefaultStyledDocument();
							s = s.substring(rtfStart);
							// The string becomes bytes in the platform default charset before the
							// RTF kit reads it.
							InputStream in = new ByteArrayInputStream(s.getBytes());
							RTFEditorKit kit = new RTFEditorKit();
							try {
								try {
									kit.read(in, doc, 0);
									Paragraph paragraph = new Paragraph(doc);
									in.close();
									return paragraph;
								} catch (java.lang.Throwable e) {
									// A parse failure only prints a message; control falls through
									// so the same string can still be returned as plain text.
									System.err.println("The clipboard contents contained \"" + "{\\rtf1" + "\", but RTF data was not successfully extracted."); //$NON-NLS-1$ //$NON-NLS-2$
								}
							} catch (java.lang.Throwable t2) {
								// Any other error closes the stream and is then rethrown to the
								// outer handler, which logs it.
								in.close();
								throw t2;
							}
							in.close();
						}
						if (wantsString) {
							return obj;
						}
					}
					if (obj instanceof Image && wantsImage) {
						return obj;
					}
					if (obj instanceof java.text.AttributedString && wantsAttrString) {
						return obj;
					}
					if ((obj instanceof File || obj instanceof File[]) && wantsFiles) {
						return obj;
					}

					// As in JavaClipboardToolkit, a plain Java object is returned only when it is
					// none of the specific kinds above.
					if (wantsJavaObject) {
						if (!(obj instanceof String)) {
							if (!(obj instanceof AttributedString)) {
								if (!(obj instanceof Image)) {
									if (!(obj instanceof File)) {
										if (!(obj instanceof File[])) {
											return obj;
										}
									}
								}
							}
						}
					}
				}
			} catch (java.lang.Throwable e) {
				ErrorManager.println(e);
			}
		}
		return null;
	}

	/**
	 * Objects that are not Serializable, and any exception while wrapping one, give null.
	 */
	public Transferable encodeTransferable(Object o) throws Exception {
		try {
			if (o instanceof java.io.Serializable) {
				return new SerializedTransferable((java.io.Serializable) o);
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Always empty: this toolkit names no classes in advance of decoding.
	 */
	public Set getSupportingClassNames(DataFlavor[] flavors) {
		return new TreeSet(); // list of strings
	}
}
