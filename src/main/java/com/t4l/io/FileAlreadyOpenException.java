package com.t4l.io;

import java.io.File;

/**
 * Thrown when a file is tried to be opened, but is already open.
 */

public class FileAlreadyOpenException extends RuntimeException{
	File file;

	public FileAlreadyOpenException(File file){
		this.file = file;
	}

	public String toString(){
		// The message is built on demand from the file name; file must not be null or this throws.
		return new StringBuffer("FileAlreadyOpenException: The file \"").append(file.getName()).append("\" is already open.").toString();
	}
}
