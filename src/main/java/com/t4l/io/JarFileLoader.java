/*
 * Loads classes from one file, or from every non-hidden entry of a directory, with a null parent
 * so lookups reach only the bootstrap loader and these URLs.
 */
package com.t4l.io;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JarFileLoader extends URLClassLoader {
    
    public JarFileLoader(File f) throws MalformedURLException {        
        super(getURLs(f), null); // no parent class loader
    }
    
    /**
     * Hidden directory entries leave null slots that are then compacted out; for example, three
     * entries with one hidden give a three-slot array holding one null, which is copied into a
     * two-URL array.
     */
    protected static URL[] getURLs(File f) throws MalformedURLException {
        URL[] url;
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            url = new URL[list.length];
            for (int i = 0; i < list.length; i++) {
                if (!list[i].isHidden()) 
                    url[i] = list[i].toURL();      
            }
        } else {
            url = new URL[1];
            url[0] = f.toURL();
        }
        int count = 0; // count up the  non-nulls
        for (int i = 0; i < url.length; i++) 
            if (url[i] != null) count++;
        
        URL[] realURLs = new URL[count]; 
        count = 0;
        for (int i = 0; i < url.length; i++) // copy them over
            if (url[i] != null) realURLs[count++] = url[i];
        url = realURLs;
        
        return url;
    }
    
    public Package[] getPackages() {
    	return super.getPackages();
    }
}
