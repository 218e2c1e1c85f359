package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds a jar or zip file to the class path while the program runs.  Classes of the added files
 * are loaded by a class loader that asks the application class loader first; it becomes the
 * context class loader of the calling thread, so code that loads classes by name through the
 * context loader finds them.
 */
public class ClassPathHacker {
	private static URLClassLoader loader;

	public static synchronized void addFile(String path) throws IOException {
		addFile(new File(path));
	}

	public static synchronized void addFile(File file) throws IOException {
		if (!file.exists()) throw new IOException("\"" + file + "\" does not exist.");
		URL url = file.toURI().toURL();
		// Each new loader has the previous one as its parent, so files added earlier stay visible.
		// Lookups ask parents first.
		ClassLoader parent = (loader != null) ? (ClassLoader) loader : ClassPathHacker.class.getClassLoader();
		loader = new URLClassLoader(new URL[] { url }, parent);
		// Only the calling thread's context loader changes; other threads keep theirs.
		Thread.currentThread().setContextClassLoader(loader);
	}

}
