package com.t4l.datatransfer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Vector;

/**
* A Transferable that cycles through several different types
* of transferrable objects, using the preferred order.  When queried
* about a type, this object queries each of its internal members.
* @see DataFlavor
*/
public class CombinedTransferable implements Transferable, ClipboardOwner {
    /**
    * The list of known Transferable objects.
    */
    Vector list;
    
    /**
    * Constructor
    */
    public CombinedTransferable() {
        this.list = new Vector();
    }
    
    /**
    * Adds a transferable object to this combined transferable.
    */
    public void addTransferable(Transferable t) {
        if(t == null)
            return;
        list.add(t);	
    }
    
    /**
    * Returns the string value of the combined transferable elements.
    */
    public String toString() {
        String s = "";
        for(int i = 0; i < list.size(); i++) {
	        if(i > 0)
		        s+= "\n";
	        // Entries are numbered from 1, e.g. "*1 : ..." followed by "*2 : ..." on a new line.
	        s += "*" + (i+1) + " : " + list.get(i);
        }
        if(s.length() == 0)
	        s = "No objects in this CombinedTransferable";
        return s;
    }	
	
    public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException {
        // The first member that supports the flavor supplies the data, so the order members were
        // added in sets the priority.
        for(int i = 0; i < list.size(); i++) {
            Transferable t = (Transferable)list.get(i);
            if(t.isDataFlavorSupported(flavor)) {
                return t.getTransferData(flavor);
            }
        }
        throw new UnsupportedFlavorException (flavor);
    }
    /**
    * Returns the data flavors supported by this transferable object.
    * This method combines the array of elements by each nested
    * transferable object's available data flavors.
    */
    public DataFlavor[] getTransferDataFlavors() {
        // Flavors are only concatenated, not sorted or de-duplicated; a flavor offered by two
        // members is listed twice and counted twice in getDataFlavorCount.
        Vector sortedSet=new Vector();
        for(int i = 0; i < list.size(); i++) {
            Transferable t = (Transferable)list.get(i);
            DataFlavor[] d=t.getTransferDataFlavors();
            for(int j = 0; j < d.length; j++) {
                sortedSet.add(d[j]);
            }
	    }
	    return (DataFlavor[])(sortedSet.toArray(new DataFlavor[sortedSet.size()]));
    }
	
    public boolean isDataFlavorSupported(DataFlavor d) {
        for(int i = 0; i < list.size(); i++) {
            if(((Transferable)list.get(i)).isDataFlavorSupported(d)) {
	            return true;
            }
	    }
	    return false;
	}
	
	/**
	* The number of supported DataFlavors in this transferable object
	*/
	public int getDataFlavorCount() {
		return getTransferDataFlavors().length;
	}
    
	/**
	* Passes the notification on to each inner Transferable that is an
	* instance of ClipboardOwner.
	*/
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        for(int i = 0; i < list.size(); i++) {
            // Each member is given itself as the contents argument, not the combined transferable
            // that actually lost ownership.
            if(list.get(i) instanceof ClipboardOwner) {
                ((ClipboardOwner)list.get(i)).lostOwnership(clipboard, (Transferable)list.get(i));
	        }
	    }
	}
}
