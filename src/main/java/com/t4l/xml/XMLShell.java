package com.t4l.xml;

import com.t4l.io.TempFileResourceManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * A <code>XMLShell</code> provides a simple serializable class
 * to write XML text data out.
 *
 */
public class XMLShell implements Serializable {

    String text;
    TempFileResourceManager srm;

    public Hashtable getTable() {
	return srm.getTable();
    }

    /**
     * Creates a new <code>XMLShell</code> instance
     * for the specified text string
     *
     * @param text a value of type 'String'
     */
    public XMLShell(String text, TempFileResourceManager srm) {
	this.text = text;
	this.srm = srm;
    }


    /**
     * Gets the text for the document.
     *
     * @return a value of type 'String'
     */
    public String getText(){
	return text;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
	out.writeObject(text);
	out.writeObject(srm);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	text = (String)in.readObject();
	srm = (TempFileResourceManager)in.readObject();
    }
}
