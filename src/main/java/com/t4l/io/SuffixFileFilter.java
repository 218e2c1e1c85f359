/*
 * Accepts directories and files whose Mac file type or filename suffix equals one of its suffixes,
 * ignoring case, serving as a Swing chooser filter, a java.io FileFilter and a FilenameFilter at
 * once. The FilenameFilter route joins dir and name and runs the same File test.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public class SuffixFileFilter extends FileFilter implements java.io.FileFilter, FilenameFilter {
	String description = null;
	/**
	 * Without a title the text is built from the suffixes: {"jpg","png"} gives "jpg, png Files",
	 * {"gif"} gives "gif Files", and null or empty gives an empty string.
	 */
	public String getDescription(){
		if(description != null) return description;
		String d = "";
		if(suffixes==null || suffixes.length==0) return d;
		if(suffixes.length==1) return suffixes[0]+" Files";
		d = suffixes[0];
		for(int i=1;i<suffixes.length;i++){
			d += ", "+suffixes[i];
		}
		d += " Files";
		return d;
	}
	
	public SuffixFileFilter(String suffixAcceptor){
		this(new String[]{suffixAcceptor});
	}
	
	public SuffixFileFilter(String[] suffixAcceptor){
		macFileTypes = new String[0];
		this.suffixes = suffixAcceptor;
	}
	String[] macFileTypes, suffixes;
	
	public SuffixFileFilter(String[] suffixAcceptor, String title){
		this(suffixAcceptor);
		this.description = title;
	}
	
	/**
	 * Unlike the other constructors, keeps the given Mac type array instead of an empty one; no
	 * title is set.
	 */
	public SuffixFileFilter(String[] suffixAcceptor, String[] macFileTypeAcceptor){
	    macFileTypes = macFileTypeAcceptor;
	    this.suffixes = suffixAcceptor;
	}
	
	/**
	 * Lists the suffixes comma-separated, e.g. "Suffixes: jpg, png"; suffixes must not be null
	 * here.
	 */
	public String toString(){
	    String result = "Suffixes: ";
	    for(int i=0;i<suffixes.length;i++){
	        if(i==suffixes.length-1){
	            result = result + suffixes[i];
	        }else result = result + suffixes[i] + ", ";
	    }
	    return result;
	}
	
	/* (non-Javadoc)
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public boolean accept(File dir, String name) {
        return accept(new File(dir,name));
    }
    public boolean accept(File file) {
        if(file.isDirectory()) return true;
        //Compare the Mac file type against the suffixes first, then the filename suffix.
        String type = MiscIO.getLiteralMacFileType(file);
        if(type != null){
            for(int i=0;i<suffixes.length;i++){
	            if(suffixes[i].equalsIgnoreCase(type)) return true;
	        }
        }
        type = MiscIO.getSuffix(file.getName(), true, 10);
        for(int i=0;i<suffixes.length;i++){
            if(suffixes[i].equalsIgnoreCase(type)) return true;
        }
        return false;
    }
}
