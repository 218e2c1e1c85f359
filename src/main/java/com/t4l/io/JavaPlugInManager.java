/*
 * Collects plug-in classes: each file the monitor reports as added gets its own ClassFileLoader,
 * and the class it loads goes into a set shared by the global instance. Files present at
 * construction are processed first, then a listener handles later additions. Removals and
 * modifications are ignored, so loaded classes stay registered.
 */
package com.t4l.io;

import java.io.File;
import java.util.HashSet;

public class JavaPlugInManager extends FileMonitor {
	
	public static JavaPlugInManager global = new JavaPlugInManager("Plug-Ins");

	public JavaPlugInManager(String folderName) {
        MiscIO.findFile(folderName, System.out);
        filesAdded((File[]) files.toArray(new File[files.size()]));
        addFileListener(new FileListener() {
            public void filesAdded(File[] files) {
                JavaPlugInManager.this.filesAdded(files);
            }

			public void filesRemoved(File[] files) {}
			public void filesModified(File[] files) {}
        });
	}
	
	/**
	 * A file that fails to load is skipped silently so the remaining files are still tried.
	 */
	private void filesAdded(File[] files) {
		for (int i = 0; i < files.length; i++) {
            try {
    			ClassFileLoader classLoader = new ClassFileLoader(files[i]);
    			set.add((classLoader.loadClass()));
            } catch (Throwable e) {}
		}
	}
	
	/**
	 * The set drops duplicate classes, whether loaded from files or added through addPlugins.
	 */
	private HashSet set = new HashSet();
	
	public Class[] getPlugins() {
		return (Class[]) set.toArray(new Class[set.size()]);
	}

    public void addPlugins(Class[] c) {
        if (set == null) set = new HashSet();
        for (int i = 0; i < c.length; i++) 
            set.add(c[i]);
    }
}
