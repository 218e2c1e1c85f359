/*
 * Puts an AttributedString on the clipboard as RTF. The text is turned into a Swing Document once,
 * at construction. When data is requested, that document is copied, attributes RTF cannot hold are
 * dropped or simplified, and the RTF editor kit writes the result into a byte stream. A static
 * block picks the flavors once per class load: a Mac-specific flavor when one is found, otherwise
 * the text/rtf and application/rtf MIME types.
 */
package com.t4l.datatransfer;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class AttributedStringTransferable implements Transferable, ClipboardOwner {
	/**
	 * True when os.name contains "mac" in any letter case.
	 */
	public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

    /**
     * flavors is what getTransferDataFlavors advertises; allFlavors, a superset of it, is what
     * isFlavorSupported accepts.
     */
    static Vector flavors = new Vector(); // DataFlavors
    static Vector allFlavors = new Vector(); // DataFlavors

	static DataFlavor MacRTFFlavor1 = null;
	static DataFlavor MacRTFFlavor2 = null;
    static DataFlavor RTFFlavor1 = null;
    static DataFlavor RTFFlavor2 = null;

    static {
		if (usingMac) MacRTFFlavor1 = ClipboardManager.getMacFlavor("RTF ");

		// When a Mac flavor is found, it alone is advertised and both RTF MIME flavors stay null.
		if (MacRTFFlavor1 == null) {
			RTFFlavor1 = new DataFlavor("text/rtf", "Text Format");
			flavors.add(RTFFlavor1);
			RTFFlavor2 = new DataFlavor("application/rtf", "Text Format");
			flavors.add(RTFFlavor2);
		    if (usingMac && MacRTFFlavor2!=null) {
		    	flavors.add(MacRTFFlavor2);
		    }
		} else {
			flavors.add(MacRTFFlavor1);
		}

		allFlavors.addAll(flavors);
		if (usingMac) allFlavors.add(MacRTFFlavor2);

	}


    Document doc; // data source

    public AttributedStringTransferable (AttributedString attributedString) {
        Paragraph paragraph = new Paragraph(attributedString);
        doc = paragraph.createDocument(false);
    }

	/**
	 * Returns a copy of the document without the attributes RTF can't represent: foreground and background
	 * values that are not Colors, hyperlinks, and underline values that are not Booleans.
	 */
	private synchronized DefaultStyledDocument stripFancyPaints(DefaultStyledDocument doc) {
		doc = MiscAWT.clone(doc);
		Element root = doc.getDefaultRootElement();
		for (int i=0; i<root.getElementCount(); i++) {
			Element paragraph = root.getElement(i);
			// Walks two levels under the root, treating each paragraph's children as the character
			// runs whose attributes are checked.
			for (int j=0; j<paragraph.getElementCount(); j++) {
				Element run = paragraph.getElement(j);

				AttributeSet attrs = run.getAttributes();
				// Kept so the end of the loop can tell whether any step below replaced attrs.
				AttributeSet original = attrs;

				// changes are collected in a separate AttributeSet and applied to the document afterwards

				if (attrs.isDefined(StyleConstants.Foreground)) {
					Object obj = attrs.getAttribute(StyleConstants.Foreground);
					// Only values that are not Colors are removed; a Color of any alpha, e.g. 128,
					// is kept.
					if ((!(obj instanceof Color) || ((Color)obj).getAlpha()<255) && !(obj instanceof Color)) {
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attrs);
						m.removeAttribute(StyleConstants.Foreground);
						attrs = m;
					}
				}

				if (attrs.isDefined(StyleConstants.Background)) {
					Object obj = attrs.getAttribute(StyleConstants.Background);
					if ((!(obj instanceof Color) || ((Color)obj).getAlpha()<255) && !(obj instanceof Color)) {
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attrs);
						m.removeAttribute(StyleConstants.Background);
						attrs = m;
					}
				}

				if (attrs.isDefined(BasicElement.Hyperlink)) {
					attrs.getAttribute(BasicElement.Hyperlink);
					MutableAttributeSet m = new SimpleAttributeSet();
					m.addAttributes(attrs);
					m.removeAttribute(BasicElement.Hyperlink);
					attrs = m;
				}

				if (attrs.isDefined(BasicElement.Underline)) {
					Object obj = attrs.getAttribute(BasicElement.Underline);
					if (!(obj instanceof Boolean)) {
						MutableAttributeSet m = new SimpleAttributeSet();
						m.addAttributes(attrs);
						m.removeAttribute(BasicElement.Hyperlink);
						// A non-Boolean underline value is replaced by TRUE, so the run stays
						// underlined in the RTF output.
						m.addAttribute(BasicElement.Underline, Boolean.TRUE);
						attrs = m;
					}
				}

				// Only changed runs are written back; passing true replaces the run's attributes,
				// so removed keys disappear instead of being merged with the old set.
				if (attrs!=original)
					doc.setCharacterAttributes(run.getStartOffset(), run.getEndOffset()-run.getStartOffset(), attrs, true);
			}
		}
		return doc;
	}

    public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // A null flavor yields null rather than an exception.
        if (flavor == null) return null;
        if (!flavor.equals(RTFFlavor1) && !flavor.equals(RTFFlavor2) && !flavor.equals(MacRTFFlavor1))
            throw new UnsupportedFlavorException(flavor);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        RTFEditorKit kit = MiscAWT.getRTFEditorKit();
        try {
        	// The stripped copy replaces the doc field, so later calls strip and write that copy.
        	if (doc instanceof DefaultStyledDocument) doc = stripFancyPaints((DefaultStyledDocument)doc);
            kit.write(os, doc, 0, doc.getLength());
        } catch (BadLocationException e) {
            ErrorManager.println(e);
            // Logged, then rethrown unchecked, since the interface declares only IOException and
            // UnsupportedFlavorException.
            throw new RuntimeException(e.getLocalizedMessage());
        }
        try {
            os.close();
        } catch (Exception e) {
            ErrorManager.println(e);
            return null;
        }
        // Each call returns a new stream over the complete RTF bytes.
        return new ByteArrayInputStream(os.toByteArray());
    }

    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[])flavors.toArray(new DataFlavor[flavors.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Checks the wider allFlavors list, whereas getTransferData accepts only the two MIME
        // flavors and the first Mac flavor.
        return isFlavorSupported(flavor);
    }

    public static boolean isFlavorSupported(DataFlavor flavor) {
        return allFlavors.contains(flavor);
    }

    /**
     * Losing clipboard ownership needs no cleanup here.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {}
}
