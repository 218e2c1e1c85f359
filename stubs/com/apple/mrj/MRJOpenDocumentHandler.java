/*
 * Stand-in for Mac OS Runtime for Java's com.apple.mrj.MRJOpenDocumentHandler:
 * told when the system asks the program to open a file.
 */
package com.apple.mrj;

import java.io.File;

public interface MRJOpenDocumentHandler {
	void handleOpenFile(File file);
}
