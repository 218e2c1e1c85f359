package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.tree.SelectableObject;
import com.t4l.util.Nameable;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A wrapper object for all saved object files written in
 * XML format.  Essentially, this object just creates
 * standard document tags for applications saving files
 * in XML format.
 *
 */
public class XMLDocumentWrapper implements XMLSerializable,Nameable {
    XMLSerializable obj;

    String name = "Untitled";
    String application = null;

    /**
     * Creates a new <code>XMLDocumentWrapper</code> instance
     * for the specified <code>XMLSerializable</code> instance.
     *
     * @param obj a value of type 'XMLSerializable'
     */
    public XMLDocumentWrapper(XMLSerializable obj){
	this.obj = obj;
    }

    public XMLDocumentWrapper(XMLSerializable obj, String name){
	this.obj = obj;
	this.setName(name);
    }

    public XMLDocumentWrapper(XMLSerializable obj,
			      String name,
			      String path,
			      String application){
	this.obj = obj;
	this.setName(name);
	this.application = application;
	if (obj instanceof SelectableObject) {
	    ((SelectableObject) obj).setTransient("creator", false);
	    ((SelectableObject) obj).setValue("creator", application);
	    ((SelectableObject) obj).setValue("save_path", path);
	} else {
	    throw new IllegalArgumentException("Unknown serializable type, unable to set properties of object:" +
					       obj.getClass());
	}
    }

    public String getName(){
	if(obj instanceof Nameable){
	    return ((Nameable)obj).getName();
	} else {
	    return name;
	}
    }

    public boolean isRenameable(){
	if(obj instanceof Nameable){
	    return ((Nameable)obj).isRenameable();
	} else {
	    return true;
	}
    }

    public boolean setName(String s){
	if(obj instanceof Nameable){
	    return ((Nameable)obj).setName(s);
	} else {
	    this.name = s;
	    return true;
	}
    }    /**
          * Called to write out the XML for the document.
          * This will wrap all the XML with the tags:
          * <code>document</code> and <code>/document</code>.
          *
          * @param out a value of type 'PrintStream'
          * @param offset a value of type 'String'
          * @param srm a value of type 'ResourceManager'
          */
    public void outputXML(PrintStream out,
			  String offset,
			  ResourceManager srm){
	 out.println(offset + "<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	 out.println(offset + "<!DOCTYPE document PUBLIC \"-//Example Corp//DTD DOC 1.0//EN\" \"http://www.vendor.example/aboutus/t4lDTD.dtd\">");

	//save the java.vm version and vendor, os name and version, user name, country and language
	Hashtable h = new Hashtable();
	addSystemProperty("java.vm.version", h);
	addSystemProperty("java.vm.vendor", h);
	addSystemProperty("os.name", h);
	addSystemProperty("os.version", h);
	addSystemProperty("user.name", h);
	addSystemProperty("user.country", h);
	addSystemProperty("user.language", h);
	outputXML(h, out, offset);

	out.println(offset+"<document>");
	obj.outputXML(out, offset+"\t", srm);
	out.println(offset+"</document>");
	((SelectableObject) obj).setTransient("creator", true);
    }

    public static void addSystemProperty(String property, Hashtable h) {
	if(System.getProperty(property)!=null)
	    h.put(property, System.getProperty(property));
    }

    public static void outputXML(Hashtable h, PrintStream ps, String offset) {
	 for(Enumeration e = h.keys();e.hasMoreElements();){
	     String k = e.nextElement().toString();
	     Object v = h.get(k);
	     ps.println(offset + "<!-- " + k + " = " + v + " -->");
	 }
    }


}
