package com.t4l.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Simple parser for Apple Property List (plist)
 *
 */
public class PlistParser {

    public static Map plistFromData(InputStream in) throws Exception {
	XMLParser parser = new XMLParser(in);
	XMLTag main = getDict(parser.getTags());
	Map m = new Hashtable();
	mapTag(main, m);
	return m;
    }

    private static XMLTag getDict(XMLTag t) {
	if (t.getName().equals("dict")) { // the <dict> tag is the base of
					  // the plist
	    return t;
	}
	int c = t.getTagCount();
	XMLTag ret = null;
	for (int i = 0; i < c; i++) {
	    ret = getDict(t.getTag(i));
	    if (ret != null) {
		break;
	    }
	}
	return ret;
    }

    private static void mapTag(XMLTag tag, Object map) {
	int c = tag.getTagCount();
	for (int i = 0; i < c; i++) {
	    String name = tag.getTag(i).getName();
	    if (map instanceof List){
		name = "key";
	    }
	    if(name.equals("key")) { // first tag should be <key>, rest should be the value
		String key = tag.getTag(i).getValue();
		if(!(map instanceof List)){
		    i++;
		}
		Object value = null;
		String type = tag.getTag(i).getName();
		if (type.equals("integer")){
		    value = Long.decode(tag.getTag(i).getValue());
		} else if (type.equals("string") || type.equals("date") || type.equals("data")){
		    value = tag.getTag(i).getValue();
		} else if (type.equals("true") || type.equals("true/")){
		    value = Boolean.TRUE;
		} else if (type.equals("false") || type.equals("false/")){
		    value = Boolean.FALSE;
		} else if (type.equals("dict")){
		    value = new Hashtable();
		    mapTag(tag.getTag(i), value);
		} else if (type.equals("array")){
		    value = new ArrayList();
		    mapTag(tag.getTag(i), value);
		} else {
		    System.err.println("What do I do with a type \"" + type + "\"?");
		    System.out.println(tag.getTag(i).getName() + " " +
				       tag.getTag(i).getAttributeCount() + " " +
				       tag.getTag(i).getChildCount() + " "  +
				       tag.getTag(i).getValueCount() + " "  +
				       tag.getTag(i).getDescendantCount()
				       );
		}
		if (map instanceof Map && value != null){
		    ((Map)map).put(key,value);
		} else if (map instanceof List){
		    ((List)map).add(value);
		}
	    } else {
		System.err.println("Got a tag with no preceding key: " + name);
	    }
	}
    }

    public static void main(String[] argv){ // for testing: parse the iTunes music library
     try {
	String pathToXML = System.getProperty("user.home") +
	    File.separator +
	    "Music" + File.separator +
	    "iTunes" + File.separator +
	    "iTunes Music Library.xml";
	File f = new File(pathToXML);
	if (!f.exists() || !f.canRead()) {
	    return;
	}
	FileInputStream fis = new FileInputStream(f);
	PlistParser.plistFromData(fis);
	fis.close();
     } catch (Exception e){
	 e.printStackTrace();
     }
    }
}
