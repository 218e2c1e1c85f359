/*
 * Adapts a FilenameFilter to a Swing file chooser filter with a fixed description, always passing
 * directories so the chooser can still open them.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

class SimpleFileFilter extends FileFilter implements FilenameFilter{
	FilenameFilter filenameFilter;
	String description;
	public SimpleFileFilter(FilenameFilter filter, String description){
		this.filenameFilter = filter;
		this.description = description;
	}
	public boolean accept(File file, String name) {
	    return filenameFilter.accept(file, name);
    }
	public boolean accept(File file) {
		if(file.isDirectory()) return true;
    return filenameFilter.accept(file.getParentFile(), file.getName());
	}
	public String getDescription() {
		return description;
	}
}
