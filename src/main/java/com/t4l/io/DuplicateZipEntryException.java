package com.t4l.io;

/**
 * Thrown if a zip entry with the same name as another zip entry is added to a zip
 * file
 */
public class DuplicateZipEntryException extends RuntimeException{
	
	String name;

	public DuplicateZipEntryException(String entryName){
		name = entryName;
	}

	public String toString(){
		// The message is built on demand from the stored name; getMessage() stays null because no
		// message is passed to the superclass.
		return new StringBuffer("The zip entry name \"").append(name).append("\" already exists in this zip file.  Each name must be unique.").toString();
	}
}
