package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds a URL together with extra named properties.  The
 * properties are implemented by composition rather than
 * by inheritance.
 */
public class ExtendedURL
{
    Hashtable table = new Hashtable();

    public ExtendedURL(URL url)
    {
	this(url.toString());
    }

    public ExtendedURL(String urlText)
    {
        // Spaces become %20 and quotes become %27 before parsing; other characters pass
        // through unchanged.
        urlText = MiscIO.replaceText(urlText, " ", "%20");
        urlText = MiscIO.replaceText(urlText, "'", "%27");
	// On a malformed URL only the stack trace is printed, so getURL() returns null for this
	// object.
	try {
	    URL url = new URL(urlText);
	    setURL(url);
        } catch (MalformedURLException e) {
	    e.printStackTrace();
        }
    }

    public URL getURL()
    {
	return (URL) table.get("url");
    }

    public void setURL(URL u)
    {
	table.put("url", u);
    }

    public Object get(Object key)
    {
	return table.get(key);
    }

    public Object put(Object key, Object val)
    {
	return table.put(key, val);
    }

    public String getName()
    {
	return (String) table.get("name");
    }

    public void setName(String str)
    {
	table.put("name", str);
    }

    public void dumpValues()
    {
	// The table is created with the object, so this guard only matters if the field is reassigned
	// to null.
	if (table == null)
	    return;

	Set keys = table.keySet();
	Iterator i = keys.iterator();

	// Prints null when no "name" property has been set; the "url" and "name" entries also appear
	// among the listed keys.
	System.out.println(getName());
	while (i.hasNext()) {
	    Object key = i.next();
	    Object value = table.get(key);
	    System.out.println("  " + key + ": " + value);
	}
    }
}
