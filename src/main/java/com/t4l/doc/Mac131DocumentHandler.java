package com.t4l.doc;

import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJOpenDocumentHandler;
import com.t4l.Tech4Learning;

import java.io.File;

/**
 * Lets the user set functionality for opening files on Mac OS X, for the
 * older Mac runtimes that do not offer the com.apple.eawt package.
 */
public class Mac131DocumentHandler {

	/**
	 * Registers an open document handler that passes opened files to the given DocumentOpener.
	 * @param opener the DocumentOpener that opens the files.
	 * @throws Error if a problem occurs.
	 */
	public Mac131DocumentHandler(final DocumentOpener opener) throws Error
	{
		// Without the com.apple.mrj classes this fails with a NoClassDefFoundError, which is the
		// Error callers can catch.
		MRJApplicationUtils.registerOpenDocumentHandler(new MRJOpenDocumentHandler() {
			public void handleOpenFile(File file) {
				if (Tech4Learning.isDebugging()) System.out.println(new StringBuffer("Mac131DocumentHandler.handleOpenFile: ").append(file).toString());
				// Null files are ignored rather than passed to the opener.
				if (file!=null) opener.openDocument(file);
			}
		});
		// This trace is printed only when debugging is on.
		if (Tech4Learning.isDebugging()) System.out.println("Mac131DocumentHandler initialized.");
	}
}
