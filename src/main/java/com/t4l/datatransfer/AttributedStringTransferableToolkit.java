/*
 * Converts between clipboard contents and attributed text through RTF. Decoding reads the first
 * offered flavor that AttributedStringTransferable accepts and that delivers an InputStream. It
 * parses that stream with the RTF editor kit and returns the text as an AttributedString. Encoding
 * turns a Document, an AttributedCharacterIterator or an AttributedString into an
 * AttributedStringTransferable.
 */
package com.t4l.datatransfer;

import com.t4l.awt.MiscAWT;
import com.t4l.text.Paragraph;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.InputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class AttributedStringTransferableToolkit extends AbstractTransferableToolkit {

	public Object decodeTransferable(Transferable transferable, String[] preferredType) throws Exception {
		// Returns null unless the caller's preferred types allow "styled text".
		if (!supportsPreferredType(preferredType, "styled text")) return null;
		DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();
		for(int i=0; i<dataFlavors.length; i++) {
			DataFlavor df = dataFlavors[i];
			boolean test = AttributedStringTransferable.isFlavorSupported(df);
			if (test) {
				RTFEditorKit kit = MiscAWT.getRTFEditorKit();
				Document doc = new DefaultStyledDocument();
				Object obj = transferable.getTransferData(df);
				// A flavor whose data is not a stream is skipped, and the loop tries the next one.
				if (obj instanceof InputStream) {
					InputStream in = (InputStream)obj;
					kit.read(in, doc, 0);
					Paragraph paragraph = new Paragraph(doc);

					// Empty pasted text counts as nothing decoded.
					if (paragraph.getLength()==0) return null;

					// reset the attributes over the whole pasted text
					Boolean falseValue = new Boolean(false);
					paragraph.setAttributes(0, paragraph.getLength(), null, null, null, -1.0F, null, null,
						falseValue, falseValue, falseValue, falseValue, null, null);
					return paragraph.createAttributedString();
				}
			}
		}
		return null;
	}

	public Transferable encodeTransferable(Object object) throws Exception {

		if (object instanceof Document) {
			Paragraph paragraph = new Paragraph((Document)object);
			object = paragraph.createAttributedString();
		} else if (object instanceof AttributedCharacterIterator)
			object = new AttributedString((AttributedCharacterIterator)object);

        if (object instanceof AttributedString)
        	return new AttributedStringTransferable((AttributedString)object);

        // Any other object type yields null.
        return null;
    }

	/**
	 * One shared empty set, returned for every flavor array.
	 */
	HashSet emptySet = new HashSet();

	public Set getSupportingClassNames(DataFlavor[] flavors) {
		return emptySet;
	}
}
