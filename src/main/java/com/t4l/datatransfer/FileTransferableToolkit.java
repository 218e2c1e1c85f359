package com.t4l.datatransfer;

import com.t4l.visual.VisualAnimation;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
* A clipboard toolkit for reading files and animations from the clipboard.
*/
public class FileTransferableToolkit extends AbstractTransferableToolkit {
	
	/**
	* Decodes transferables by translating known file types.
	*/
	public Object decodeTransferable(Transferable transferable, String[] limitToThese) throws Exception {
	    boolean wantsFiles = supportsPreferredType(limitToThese, ClipboardManager.TYPE_FILES);
	    boolean wantsAnimations = supportsPreferredType(limitToThese, ClipboardManager.TYPE_ANIMATION);
	    // Only files and animations are handled here, so with neither one wanted the flavors are
	    // not scanned at all.
	    if(!wantsFiles && !wantsAnimations) return null;
		
		DataFlavor[] flavors = transferable.getTransferDataFlavors();
		//cycle through the list of know file types:
		for(int flavor = 0; flavor < flavors.length; flavor++) {
			// With files wanted, the first file-list flavor is returned as is, without checking
			// what kind of files it holds.
			if(wantsFiles && flavors[flavor].equals(DataFlavor.javaFileListFlavor)) {
			    return transferable.getTransferData(flavors[flavor]);
			}
			else if(wantsAnimations) {
			    Class clazz = flavors[flavor].getRepresentationClass();
			    // String-backed flavors are read as a path and returned as a URL only when they
			    // name a supported animation; if the text does not parse as a URL, the next flavor
			    // is tried.
			    if(clazz.equals(stringClass != null ? stringClass :  (stringClass = Class.forName("java.lang.String")))) {
                    String path = (String)transferable.getTransferData(flavors[flavor]);
                    if(VisualAnimation.isSupportedAnimation(path)) {
                        try {
                            return new URL(path);
                        }
                        catch(Exception e){}                    
                    }
			    }
			    else if(flavors[flavor].equals(DataFlavor.javaFileListFlavor)) {
                    // The cast assumes every entry in the list is a File.
                    List l = (List)transferable.getTransferData(flavors[flavor]);
                    Vector list = new Vector();
                    for(int i = 0; i < l.size(); i++) {
                        File f = (File)l.get(i);
                        if(VisualAnimation.isSupportedAnimation(f))
                            list.add(f);
                    }
                    //only accept the list if every file is an animation
                    if(list.size() == l.size())
                        return list;
			    }
            }
		}
		return null;
	}
	
	static Class stringClass;

	/* (non-Javadoc)
	 * @see com.t4l.datatransfer.TransferableToolkit#encodeTransferable(java.lang.Object)
	 */
	public Transferable encodeTransferable(Object object) {
		return null;
	}
	
	/**
	* Returns the set of class names that could be decoded by this
	* class; this toolkit always returns an empty set.
	*/
	public Set getSupportingClassNames(DataFlavor[] transFlavors) {
		return new TreeSet();
	}	
}
