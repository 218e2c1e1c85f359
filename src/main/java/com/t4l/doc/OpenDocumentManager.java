package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;
import com.t4l.window.WindowManager;

import java.util.Vector;

/**
 * In the main method of the application (or as soon as possible),
 * to utilize the OpenDocumentManager class, add a document opener by calling:
 * <blockquote><pre>
 * 		OpenDocumentManager.addDocumentOpener(com.foo.bar.MyDocument.class);
 * </pre></blockquote>
 * where <code>com.foo.bar.MyDocument</code> is your document type class.
 * The document type implementation must have a constructor that takes a File array.
 * <br><br>
 * 
 * On Mac OS X the document opener is tied into the application's open-file events.
 * <br><br>
 * 
 */
public class OpenDocumentManager {

	public static boolean debugging=false;
	
	/**
	 * Adds a document opener that opens a class of the given type.
	 * The class must have a constructor that takes in a File array.
	 * 
	 * @param objectType the document type to construct when files are opened.
	 */
	public static void addDocumentOpener(Class objectType) {
		addDocumentOpener(null, objectType);
	}
	/**
	 * Adds a DocumentOpener that handles a new application's documents, given the documents.
	 * If the registrar is null, the registrar class will not be used to locate an object.
	 */
	public static void addDocumentOpener(Registrar registrar, Class c) {
		try {
			ClassDocumentOpener t=new ClassDocumentOpener(registrar,c);
			addDocumentOpener(t);
		} catch (NoSuchMethodException e) {
			ErrorManager.println(e);
			// The checked exception is logged and rethrown unchecked, so callers of this overload
			// need no throws clause.
			throw new RuntimeException("To use this method, the class you provide must have a constructor that takes an array of files.");
		}
	}
	
	private static Vector pendingFiles;
	
	
	private static String stackTraceOfFirstOpener=null;
	
	/**
	 * Adds the DocumentOpener.  Only one DocumentOpener can be added per runtime;
	 * a second call throws an IllegalStateException.
	 */
	public static void addDocumentOpener(DocumentOpener d) {
		// The stack trace of the first registration is kept and printed on a second call, to show
		// where the first opener came from. The trace is recorded before any Mac handler is
		// installed, so an attempt that fails to install still counts.
		if (stackTraceOfFirstOpener != null) {
			System.err.println(new StringBuffer().append("Here is a stack trace of when the first DocumentOpener was added:\n").append(stackTraceOfFirstOpener).toString());
			throw new IllegalStateException("Only one DocumentOpener can be added per runtime; a DocumentOpener was already added.");
		} else {
			stackTraceOfFirstOpener=ErrorManager.getStackTrace();
		}
		// On other platforms this method only records the registration and installs nothing.
		if (WindowManager.usingMac) {
			try {
				new Mac141DocumentHandler(d);
				return;
			} catch (Throwable t) {
				// fall back to the older Mac handler
				try {
					// If neither Mac handler can be installed, the error is dropped and no
					// open-file events are delivered.
					new Mac131DocumentHandler(d);
					return;
				} catch (Throwable t1) {}
			}
		}
	}
}
