package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The class <code>XMLResourceWriter</code> provides a standard
 * resource manager writer which calls an object to write its XML
 * contents out.
 *
 */
class XMLResourceWriter implements ResourceWriter {
    XMLSerializable xml;
    ResourceManager rm;
    public XMLResourceWriter(XMLSerializable xml, ResourceManager rm) {
	this.xml = xml;
	this.rm = rm;
    }

    public boolean isComparable() {
	return false;
    }
    public void outputResource(OutputStream out) {
	PrintStream ps = null;
	if (out instanceof PrintStream) {
	    ps = (PrintStream) out;
	} else {
	    ps = new PrintStream(out);
	}
	xml.outputXML(ps, "", rm);
    }
}
