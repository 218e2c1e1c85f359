/*
 * Adapts an XMLSerializable to ResourceWriter by printing its XML, with an empty indent and the
 * given ResourceManager, into the output stream. It reports itself not comparable, so content
 * comparison skips it.
 */
package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.OutputStream;
import java.io.PrintStream;

class OldXMLResourceWriter implements ResourceWriter {
    XMLSerializable xml;
    ResourceManager rm;
    public OldXMLResourceWriter(XMLSerializable t, ResourceManager resourceManager) {
        xml = t;
        rm = resourceManager;
    }
    public boolean isComparable() { return false; }
    public void outputResource(OutputStream out) {
        PrintStream ps;
        if (out instanceof PrintStream)
            ps = (PrintStream)out;
        else
            ps = new PrintStream(out);
        xml.outputXML(ps, "", rm);
    }
}
