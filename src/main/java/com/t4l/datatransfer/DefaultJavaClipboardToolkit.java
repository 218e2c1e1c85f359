package com.t4l.datatransfer;

import com.t4l.error.ErrorManager;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.text.AttributedString;
import java.util.Set;
import java.util.TreeSet;

/**
* <p>
* A Java clipboard toolkit that decodes Java serialized objects
* from the clipboard. It does not encode anything.
*/
public class DefaultJavaClipboardToolkit extends AbstractTransferableToolkit {
	
	/**
	 * Synchronized, so decodes through this toolkit instance run one at a time.
	 */
	public synchronized Object decodeTransferable(Transferable t, String[] limitToThese) throws Exception {
		boolean wantsJava = supportsPreferredType(limitToThese, ClipboardManager.TYPE_JAVA_OBJECT);
		boolean  wantsString = supportsPreferredType(limitToThese, ClipboardManager.TYPE_PLAIN_TEXT);
		boolean  wantsAttributedString = supportsPreferredType(limitToThese, ClipboardManager.TYPE_STYLED_TEXT);
		boolean  wantsImage = supportsPreferredType(limitToThese, ClipboardManager.TYPE_IMAGE);
		boolean wantsFile = supportsPreferredType(limitToThese, ClipboardManager.TYPE_FILES);
	    DataFlavor[] flavors = t.getTransferDataFlavors();
		//cycle through the list of known Java data-flavors:
		for(int flavor = 0; flavor < flavors.length; flavor++) {
			try {
				// Only serialized Java object flavors are considered; a MIME type with parameters
				// still matches because the test is a prefix.
				if(flavors[flavor].getMimeType().startsWith(DataFlavor.javaSerializedObjectMimeType)) {
					Object obj = t.getTransferData(flavors[flavor]);
					//with string objects, test
					if(obj instanceof String) {
						String s = (String)obj;
						// An empty string ends the whole search with null, even if later flavors
						// might have matched.
						if(s.length() == 0) return null;
					}
					//we might not want this item if we encounter a simple string (which 
					//we don't want to handle by this toolkit
					if(obj instanceof String && wantsString) 
						return obj;
					else if(obj instanceof Image && wantsImage)
						return obj;
					else if(obj instanceof AttributedString && wantsAttributedString)
						return obj;
					else if((obj instanceof File || obj instanceof File[]) && wantsFile)
						return obj;
					else if(wantsJava && !(obj instanceof String) && 
							!(obj instanceof AttributedString) && 
							!(obj instanceof Image) && 
							!(obj instanceof File) && 
							!(obj instanceof File[])
							)					
						return obj;
				}
			}
			catch(Throwable rethrowie) {
				// A flavor whose data cannot be read is logged and the loop moves on to the next
				// flavor.
				ErrorManager.println(rethrowie);
			}
		}
		return null;		
	}
	/**
	* Returns the set of class names that could be decoded by this
	* class; this toolkit always returns an empty set.
	*/
	public Set getSupportingClassNames(DataFlavor[] transFlavors) {
		return new TreeSet();
	}	
	/**
	* This toolkit encodes nothing, so this method always returns null.
	*/
	public Transferable encodeTransferable(Object object) {
		return null;
	}	
}
