/*
 * Keeps a watched list of visual members loaded from shape files, notifies change listeners when
 * the list changes, and follows a directory through the inherited file-monitor callbacks. File
 * callbacks set suspendListeners while they remove or add members. This silences the many list
 * events from one batch, and a single change event goes out afterwards. Members loaded from files
 * carry their File under a transient key, which both removal and ordering read. Members added from
 * URLs carry no such key.
 */
package com.t4l.awt;

import com.t4l.OSTricks;
import com.t4l.io.FileListener;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.swing.SplashScreen;
import com.t4l.util.WatchableVector;
import com.t4l.util.win32.registry.Registry;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/** This class maintains a list of visual members that represent cool shapes. */
public class CoolShapes extends FileMonitor {
	/** This instance is used for general purpose stuff. */
	public static CoolShapes global = new CoolShapes();

	/**
	 * Calling this empty method triggers class initialization, which builds the global instance
	 * and runs its directory search.
	 */
	public static void initialize() {}

	/** Our visual members. */
	WatchableVector visualMembers = new WatchableVector();
	protected CoolShapes() {
		// Every add, insert or remove on the list reaches fireChangeListeners, which stays silent
		// while a batch is in progress.
		visualMembers.addListDataListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				fireChangeListeners();
			}
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}
			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		});
		addFileListener(new FileListener() {
			public void filesAdded(File[] files) {
				suspendListeners = true;
				add(files);
				suspendListeners = false;
				fireChangeListeners();
			}
			public void filesRemoved(File[] files) {
				suspendListeners = true;
				remove(files);
				suspendListeners = false;
				fireChangeListeners();
			}
			// A modified file is handled as a removal followed by a fresh load, so its member is
			// replaced and re-added at the end of the list.
			public void filesModified(File[] files) {
				suspendListeners = true;
				remove(files);
				add(files);
				suspendListeners = false;
				fireChangeListeners();
			}
		});

		sourceFiles.add(findDefaultDirectory());
	}
	/** True if I should suspend listener change events. */
	private boolean suspendListeners = false;

	Vector changeListeners;
	/**
	 * The listener list is created lazily, and registering the same listener twice has no effect.
	 */
	public void addChangeListener(ChangeListener l) {
		if( changeListeners == null ) {
			changeListeners = new Vector();
		}
		if( changeListeners.contains(l) ) {
			return;
		}
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if( changeListeners == null ) {
			return;
		}
		changeListeners.remove(l);
	}

	/**
	 * Each listener gets its own event. An exception from one listener is printed, so the
	 * remaining listeners are still notified.
	 */
	protected void fireChangeListeners() {
		if( changeListeners != null && !suspendListeners ) {
			for( int i = 0; i < changeListeners.size(); ++i ) {
				ChangeListener l = (ChangeListener)changeListeners.get(i);
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}

	private static final String FILE_SOURCE = "file source";
	/**
	 * Null entries are skipped. Each remaining file is turned into a URL and loaded, and the
	 * elapsed time for the whole array is printed.
	 */
	public void add(File[] files) {
		SplashScreen.setDisplayText(MiscAWT.strings.get("CoolShapes.AddingCoolShapes"));
		long startTime = System.currentTimeMillis();
		for( int i = 0; i < files.length; i++ ) {
			try {
				if( files[i] != null ) {
					add(files[i].toURL(), files[i]);
				}
			} catch( MalformedURLException e ) {e.printStackTrace();}
		}
		System.err.println("Loaded Cool Shapes (" + (System.currentTimeMillis() - startTime) + " ms)");
	}

	/** Add a single URL. */
	private void add(URL url, File source) {
		if( url == null ) return;
		if( source != null && source.isDirectory() ) {
			return;
		}
		if( source != null && source.getName().equals(".DS_Store") ) {
			return;
		}
		InputStream in = null;
		try {
			in = url.openStream();

			XMLTag tag, xml;
			Hashtable resources = null;
			// The URL is first read as a zip holding XML and preview images. If that fails, the
			// stream already opened is parsed as plain XML with an empty resource map, and a
			// failure there drops the file.
			try {
				XMLZipReader reader = new XMLZipReader(url, -1, null, new String[]{"large_preview.png", "preview.png"}, null);
				reader.read();
				tag = reader.getMainTag();
				resources = reader.resourceMap;
			} catch( Exception e ) {
				try {
					XMLParser p = new XMLParser(in);
					tag = p.getTags();
					resources = new Hashtable();
				} catch( Exception e2 ) {
					return;
				}
			}
			if( tag == null ) return;

			// A wrapping xml tag is optional; without it, the parsed root itself is searched for
			// the document tag.
			xml = tag.getTag("xml");
			if( xml == null ) xml = tag;

			XMLTag document = xml.getTag("document");
			if( document == null ) {
				System.err.println("URL = \"" + url + "\"");
				throw new NullPointerException();
			}
			XMLTag type = document.getTag("type");
			VisualMember m = null;

			if( type.getValue().equals("canvas") ) {
				VisualCanvas vc = new VisualCanvas(document, resources, false, null, null);
				m = vc.convertToVisualMember(true);
			}
			// This check comes after the canvas branch, so a supported type replaces any member
			// built from a canvas.
			if( VisualMember.supportsXMLType(type.getValue()) ) {
				m = VisualMember.createVisualMember(document, resources, null);
			}
			if( m == null ) {
				throw new RuntimeException("Unsupported object of type: \"" + type.getValue() + "\"");
			}

			// File members are appended to the list. A URL member is inserted one place before the
			// first file member. For example, with [u0, u1, f2] the scan stops at 2, steps back to
			// 1 and inserts there, giving [u0, new, u1, f2]. An empty list, or one that starts
			// with a file member, gives index 0.
			if( source != null ) {
				visualMembers.add(m);
			} else {
				int index = 0;
				if( visualMembers.size() != 0 ) {
					VisualMember m2 = (VisualMember)visualMembers.get(0);
					while( index < visualMembers.size() && m2.getTransientValue(FILE_SOURCE) == null ) {
						++index;
						if( index < visualMembers.size() ) {
							m2 = (VisualMember)visualMembers.get(index);
						}
					}
					--index;
					if( index == -1 ) {
						index = 0;
					}
				}
				visualMembers.insertElementAt(m, index);
			}
			// The File is stored after insertion, and remove compares against it.
			if( source != null ) {
				m.setTransientValue(FILE_SOURCE, source);
			}
		} catch( Throwable t ) {t.printStackTrace();}
		try {
			if( in != null ) in.close();
		} catch( IOException e ) {}
	}
	
	public void add(URL[] url) {
		for( int i = 0; i < url.length; i++ ) {
			try {
				add(url[i], null);
			} catch( RuntimeException e ) {
				System.err.println("Error reading url: \"" + url[i] + "\"");
				throw e;
			}
		}
	}

	public void remove(File[] files) {
		// The index advances only when nothing was removed, because a removal shifts the next
		// member into slot i.
		for (int i = 0; i < visualMembers.size(); ) {
			VisualMember m = (VisualMember)visualMembers.get(i);
			File f = (File)m.getTransientValue(FILE_SOURCE);
			int oldSize = visualMembers.size();
			if( f != null ) {
				for( int j = 0; j < files.length; j++ ) {
					if( f.equals(files[j]) ) {
						visualMembers.remove(i);
					}
				}
			}
			if( oldSize == visualMembers.size() ) {
				i++;
			}
		}
	}

	public VisualMember[] getVisualMembers() {
		return (VisualMember[])visualMembers.toArray(new VisualMember[visualMembers.size()]);
	}

	/** True once the first search for the default directory has been made. */
	private static boolean searchedYet = false;

	/** Try to find the default file source directory. */
	public static File findDefaultDirectory() {
		File folder = null;
		// On Windows, the registry media folder with Cool Shapes appended is used only if it
		// exists, is readable and is a directory.
		if( OSTricks.usingWindows ) {
			String path = Registry.getT4LMediaFolder() + File.separator + "Cool Shapes";
			if( path != null ) {
				File f = new File(path);
				if( f.exists() && f.canRead() && f.isDirectory() ) {
					folder = f;
				}
			}
		}

		if( folder == null ) {
			// Only the first search in the process passes System.out to findFile; later searches
			// pass null.
			if( !searchedYet ) {
				folder = MiscIO.findFile("Cool Shapes", System.out);
				searchedYet = true;
			} else {
				folder = MiscIO.findFile("Cool Shapes", null);
			}
		}
		if( folder != null ) {
			if( folder == null || !folder.exists() ) {
				return null;
			}
			return folder;
		}
		return null;
	}
}
