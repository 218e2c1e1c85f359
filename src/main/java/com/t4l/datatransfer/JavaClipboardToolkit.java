/*
 * Recovers objects copied within this JVM through JavaObjectTransferable. For each flavor whose
 * MIME type starts with the JVM transfer name, the flavor's stream holds only a numeric key.
 * retrieveObject looks that key up in JavaObjectTransferable's static table, so only objects
 * stored by this same running program can be found. The first object of a wanted kind is returned.
 */
package com.t4l.datatransfer;

import com.t4l.error.ErrorManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

public class JavaClipboardToolkit extends AbstractTransferableToolkit {
	public synchronized Object decodeTransferable(Transferable t, String[] preference) throws Exception {
		boolean wantsJavaObject = supportsPreferredType(preference, "java object"); //$NON-NLS-1$
		boolean wantsString = supportsPreferredType(preference, "plain text"); //$NON-NLS-1$
		boolean wantsAttrString = supportsPreferredType(preference, "styled text"); //$NON-NLS-1$
		boolean wantsImage = supportsPreferredType(preference, "image"); //$NON-NLS-1$
		boolean wantsFiles = supportsPreferredType(preference, "files"); //$NON-NLS-1$
		DataFlavor[] flavors = t.getTransferDataFlavors();
		Object obj;

		for (int index = 0; index < flavors.length; index++) {
			try {
				// Flavors of any other MIME type are skipped.
				if (flavors[index].getMimeType().startsWith(JavaObjectTransferable.JVM_TRANSFER_NAME)) {
					obj = t.getTransferData(flavors[index]);
					obj = JavaObjectTransferable.retrieveObject((java.io.InputStream) obj);
					if (obj instanceof java.lang.String && wantsString) {
						return obj;
					}
					if (obj instanceof java.awt.Image && wantsImage) {
						return obj;
					}
					if (obj instanceof java.text.AttributedString && wantsAttrString) {
						return obj;
					}
					if ((obj instanceof java.io.File || obj instanceof java.io.File[]) && wantsFiles) {
						return obj;
					}

					// "java object" covers only objects that are none of the five kinds checked
					// above, so a String is never returned just because a Java object was wanted.
					if (wantsJavaObject) {
						if (!(obj instanceof java.lang.String)) {
							if (!(obj instanceof AttributedString)) {
								if (!(obj instanceof java.awt.Image)) {
									if (!(obj instanceof java.io.File)) {
										if (!(obj instanceof java.io.File[])) {
											return obj;
										}
									}
								}
							}
						}
					}
				}
			} catch (java.lang.Throwable e) {
				// A flavor that fails to read or look up is logged, and the next flavor is tried.
				ErrorManager.println(e);
			}
		}
		return null;
	}

	/**
	 * Reports java.util.List when a file-list flavor is present; other flavors add nothing.
	 */
	public Set getSupportingClassNames(DataFlavor[] flavors) {
		Set list = new TreeSet(); // list of strings
		for (int index = 0; index < flavors.length; index++) {
			if (flavors[index].getPrimaryType().equals("application")) //$NON-NLS-1$
			{
				if (flavors[index].getSubType().equals("x-java-file-list")) //$NON-NLS-1$
				{
					list.add("java.util.List"); //$NON-NLS-1$
				}
			}
		}
		return list;
	}

	/**
	 * Every object is accepted, because the object stays in memory and only its key goes on the
	 * clipboard.
	 */
	public Transferable encodeTransferable(Object o) {
		return new JavaObjectTransferable(o);
	}
}
